/*
 * An ImageView that draws the grid_imageview_foreground drawable over its image, sized to the
 * whole view and following the view's drawable state.
 */
package com.valvofen.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ralrevex.fingerpaintfree.R;

public class GridImageView extends ImageView {

    private Drawable mForeground;

    public GridImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mForeground = context.getResources().getDrawable(
                R.drawable.grid_imageview_foreground);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawn after super.onDraw, so it lies above the image.
        mForeground.draw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mForeground.setBounds(0, 0, w, h);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Passes the view's drawable state to the foreground and redraws, so state-dependent looks
        // show.
        mForeground.setState(getDrawableState());
        invalidate();
    }

}
