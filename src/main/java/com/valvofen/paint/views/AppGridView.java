package com.valvofen.paint.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.view.animation.GridLayoutAnimationController;
import android.widget.GridView;

import com.ralrevex.fingerpaintfree.R;

/**
 * GridView whose items fly in with R.anim.gridview_item_in, row and column delays staggered,
 * each time startLayoutAnimation() is called.
 */
public class AppGridView extends GridView {

    public AppGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutAnimation(new GridLayoutAnimationController(
                AnimationUtils.loadAnimation(getContext(), R.anim.gridview_item_in), 0.5f, 0.5f));
    }
}
