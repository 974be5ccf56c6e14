/*
 * Shows and hides the color picker layer with animations and swaps it with the drawing UI layer.
 * Each color picked on the layer is forwarded to a listener together with the id from the latest
 * show(). Hiding scales the layer down toward the pipette point while fading it out over 150 ms.
 * The layer is set GONE only when that animation ends, so isVisible() turns false before the layer
 * disappears.
 */
package com.valvofen.paint.utils;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;

import com.valvofen.paint.appcomponents.DrawActivity;
import com.valvofen.paint.drawingui.UIHelper;
import com.valvofen.paint.views.PipetteLayer;
import com.ralrevex.fingerpaintfree.R;

public class Pipette {
    private DrawActivity mActivity;
    private PipetteLayer mPipetteLayer;
    private Animation mPipetteIn;
    private OnColorPickedListener mListener;
    /**
     * Holds -1 until the first show() call and is reported with every pick.
     */
    private int mId = -1;
    private Animation.AnimationListener mOutAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {}
        @Override
        public void onAnimationRepeat(Animation animation) {}
        @Override
        public void onAnimationEnd(Animation animation) {
            mPipetteLayer.setVisibility(View.GONE);
        }
    };

    private boolean mIsVisible = false;

    public interface OnColorPickedListener {
        public void onColorPicked(int id, int color);
    }

    public Pipette(DrawActivity activity) {
        mActivity = activity;
        mPipetteLayer = (PipetteLayer) activity.findViewById(R.id.pipette_layer);
        mPipetteLayer.setOnColorPickedListener(new PipetteLayer.OnColorPickedListener() {
            @Override
            public void onColorPicked(int colorValue) {
                if (mListener != null) {
                    mListener.onColorPicked(mId, colorValue);
                }
            }
        });
        mPipetteIn = AnimationUtils.loadAnimation(activity, R.anim.pipette_in);
    }

    public void show(int id) {
        mId = id;
        mIsVisible = true;
        mPipetteLayer.reset();
        changePipetteVisibility(true);
    }

    public void hide() {
        mIsVisible = false;
        changePipetteVisibility(false);
    }

    public boolean isVisible() {
        return mIsVisible;
    }

    private void changePipetteVisibility(boolean visibility) {
        // Clearing first stops any running show or hide animation before the next one starts. The
        // layer is made visible in both cases so the hide animation can be seen.
        mPipetteLayer.clearAnimation();
        mPipetteLayer.setVisibility(View.VISIBLE);
        if (visibility) {
            mPipetteLayer.startAnimation(mPipetteIn);
        } else {
            AnimationSet animationSet = new AnimationSet(true);
            // The scale pivot is the pipette position relative to the layer's width and height, so
            // the layer shrinks toward where the pipette sits.
            ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 0.5f, 1f, 0.5f, Animation.RELATIVE_TO_SELF, mPipetteLayer.getPipetteX() / mPipetteLayer.getWidth(),
                                                                                    Animation.RELATIVE_TO_SELF, mPipetteLayer.getPipetteY() / mPipetteLayer.getHeight());
            scaleAnimation.setDuration(150);
            AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
            alphaAnimation.setDuration(150);
            animationSet.addAnimation(scaleAnimation);
            animationSet.addAnimation(alphaAnimation);
            animationSet.setAnimationListener(mOutAnimationListener);
            mPipetteLayer.startAnimation(animationSet);
        }
        // The UI layer is hidden while picking and comes back as soon as hiding starts, not when
        // the out animation ends.
        UIHelper helper = mActivity.getUIHelper();
        if (visibility) {
            helper.hideUILayer();
        } else {
            helper.showUILayer();
        }
    }

    public void setOnColorPickedListener(OnColorPickedListener listener) {
        mListener = listener;
    }
}
