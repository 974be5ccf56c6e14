/*
 * An overlay where the user drags a pipette pointer and it samples the colour under it from the
 * activity's DrawingView, then reports that colour when the touch ends. Each position change moves
 * the PipettePointer drawable, reads the colour with getColorAt, tints the pointer and redraws.
 * The layer's own coordinates are passed to the drawing view without conversion. The constructor
 * casts its Context to DrawActivity, so the layer only works inside that activity.
 */
package com.valvofen.paint.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valvofen.paint.appcomponents.DrawActivity;
import com.valvofen.paint.drawables.PipettePointer;
import com.valvofen.paint.utils.Utils;

public class PipetteLayer extends View {

    private PipettePointer mPipettePointer;
    /**
     * Distance from the finger to the pointer, set again on each ACTION_DOWN so the finger does
     * not hide the sampled spot.
     */
    private float mTouchPointerOffsetX = 0, mTouchPointerOffsetY = 0;
    private float mLastX = 0, mLastY = 0;
    /**
     * Reported if the touch ends before any position has been sampled.
     */
    private int mLastColor = 0xFFFFFFFF;
    private OnColorPickedListener mListener;

    private DrawActivity mActivity;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public PipetteLayer(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        mPipettePointer = new PipettePointer(context);
        mActivity = (DrawActivity) context;
    }

    private DrawingView getDrawingView() {
        return mActivity.getDrawingView();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPipettePointer.draw(canvas);
    }

    public void setOnColorPickedListener(OnColorPickedListener listener) {
        this.mListener = listener;
    }

    public void reset() {
        // Puts the pointer in the middle of the drawing view and samples the colour there.
        onPointerLocationChanged(getDrawingView().getWidth() / 2f, getDrawingView().getHeight() / 2f);
    }

    private void onPointerLocationChanged(float x, float y) {
        mPipettePointer.setLocation(x, y);

        // Coordinates are truncated to whole pixels before sampling.
        mLastColor = getDrawingView().getColorAt((int) x, (int) y);

        mPipettePointer.setColor(mLastColor);

        mLastX = x;
        mLastY = y;

        invalidate();
    }

    public float getPipetteX() {
        return mLastX;
    }

    public float getPipetteY() {
        return mLastY;
    }

    private void onTouchLocationChanged(MotionEvent event) {
        float x = event.getX() + mTouchPointerOffsetX;
        float y = event.getY() + mTouchPointerOffsetY;

        // Keeps the pointer in the range 0 to size - 1 of this layer. Example: width 500 and x 612
        // gives 499, and x -8 gives 0.
        onPointerLocationChanged(Math.min(getWidth() - 1, Math.max(0, x)),
                Math.min(getHeight() - 1, Math.max(0, y)));
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // a touch near the centre grabs the pointer and keeps its offset from the finger
                float pr = Utils.dpToPixelsF(86f, getContext());
                float deltaCenterX = getWidth() / 2f - event.getX();
                float deltaCenterY = getHeight() / 2f - event.getY();
                double deltaRadius = Math.sqrt(Math.pow(deltaCenterX, 2) + Math.pow(deltaCenterY, 2));
                if (deltaRadius <= pr) {
                    mTouchPointerOffsetX = deltaCenterX;
                    mTouchPointerOffsetY = deltaCenterY;
                } else {
                    mTouchPointerOffsetX = 0;
                    mTouchPointerOffsetY = 0;
                }
                onTouchLocationChanged(event);
                break;
            case MotionEvent.ACTION_MOVE:
                onTouchLocationChanged(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The last sampled colour is reported whether the gesture ended normally or was
                // cancelled.
                if (mListener != null) mListener.onColorPicked(mLastColor);
                break;
        }
        // Every event is consumed, so touches never reach views below the overlay.
        return true;
    }

    public interface OnColorPickedListener {
        void onColorPicked(int color);
    }

}
