/*
 * An image button that plays a press animation on touch down and a release animation when the
 * gesture lifts, goes outside or is cancelled. It performs the click itself from that handler.
 * Every touch event is consumed, so the ImageView's own touch handling never runs, and a click
 * depends solely on the checks made on ACTION_UP.
 */
package com.valvofen.paint.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.ralrevex.fingerpaintfree.R;

public class FloatingActionButton extends ImageView {
    public FloatingActionButton(Context context) {
        super(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("NewApi")
    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Actions other than the four listed, such as moves, do nothing.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.floating_action_button_touch_down));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_CANCEL:
                startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.floating_action_button_touch_up));
                // A click fires only when the finger lifts inside an enabled view. Lifting after
                // dragging outside plays the release animation without a click.
                if (event.getAction() == MotionEvent.ACTION_UP && isEnabled()
                        && new RectF(0, 0, getWidth(), getHeight()).contains(event.getX(), event.getY())) {
                    performClick();
                }
                break;
        }

        // Returning true on ACTION_DOWN keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    public boolean performClick() {
        // Runs ImageView's click handling, including any click listener.
        return super.performClick();
    }
}
