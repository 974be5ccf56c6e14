package com.valvofen.paint.gesture;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Pinch detector for two pointers. The gesture begins when a second pointer goes down and ends
 * when a pointer goes up or the events are cancelled. The focus is the midpoint of the first two
 * pointers, and the scale factor is their current distance over the distance at the last
 * progress call that returned true.
 */
public class GestureDetector {
    private OnScaleGestureListener mListener;
    private boolean mInProgress = false;
    private float mSpan;
    private float mPrevSpan;
    private float mFocusX;
    private float mFocusY;

    public interface OnScaleGestureListener {
        /**
         * Returning true makes the next scale factor count from the current span.
         */
        public boolean onScaleProgress(GestureDetector detector);

        /**
         * Returning false leaves the gesture not started until the next pointer goes down.
         */
        public boolean onScaleGestureBegin(GestureDetector detector);

        public void onScaleGestureEnd(GestureDetector detector);
    }

    /**
     * The context is not needed for now; the parameter follows the framework detectors.
     */
    public GestureDetector(Context context, OnScaleGestureListener listener) {
        mListener = listener;
    }

    /**
     * Pointers at one spot give a factor of 1, so a zero span never divides.
     */
    public float getScaleFactor() {
        return mPrevSpan > 0 ? mSpan / mPrevSpan : 1f;
    }

    public float getFocusX() {
        return mFocusX;
    }

    public float getFocusY() {
        return mFocusY;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (!mInProgress && event.getPointerCount() >= 2) {
                    measure(event);
                    mPrevSpan = mSpan;
                    mInProgress = mListener.onScaleGestureBegin(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mInProgress && event.getPointerCount() >= 2) {
                    measure(event);
                    if (mListener.onScaleProgress(this)) {
                        mPrevSpan = mSpan;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mInProgress) {
                    mInProgress = false;
                    mListener.onScaleGestureEnd(this);
                }
                break;
        }
        return true;
    }

    private void measure(MotionEvent event) {
        float x0 = event.getX(0);
        float y0 = event.getY(0);
        float x1 = event.getX(1);
        float y1 = event.getY(1);
        mFocusX = (x0 + x1) / 2;
        mFocusY = (y0 + y1) / 2;
        mSpan = (float) Math.hypot(x1 - x0, y1 - y0);
    }
}
