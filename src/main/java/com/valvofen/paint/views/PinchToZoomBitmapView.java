/*
 * Shows a bitmap that the user can pinch to zoom, drag and fling, built from three matrices: a
 * base matrix that fits the bitmap centred in the view, a support matrix that collects the user's
 * zoom and pan, and a draw matrix that applies base then support and is the only one onDraw uses.
 * Every gesture changes the support matrix, then rebuilds the draw matrix, and most paths also
 * call checkBounds, which re-centres or pins the image edges. Touch events go to a
 * ScaleGestureDetector and a GestureDetector. Releasing a touch while zoomed below the fitted size
 * starts a timed zoom back to scale 1, and flings are run frame by frame by an OverScroller.
 */
package com.valvofen.paint.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.OverScroller;

public class PinchToZoomBitmapView extends View {

    /**
     * Fits the whole bitmap into the view, keeping its aspect ratio and centring it; rebuilt
     * whenever the view size or the bitmap changes.
     */
    private Matrix mBaseMatrix = new Matrix();
    /**
     * The user's zoom and pan, applied after the base matrix, so its focal points and translations
     * are in view pixels. Nothing here resets it, so zoom and pan carry over when setBitmap is
     * called again.
     */
    private Matrix mSupportMatrix = new Matrix();
    private Matrix mDrawMatrix = new Matrix();

    private Bitmap mBitmap;

    /**
     * Scratch rectangle returned by getDisplayRect; the next call overwrites it, so callers must
     * finish with it first.
     */
    private RectF mHelpRect = new RectF();
    private RectF mViewBounds = new RectF();
    private RectF mBitmapBounds = new RectF();
    private RectF mBitmapBaseRect = new RectF();
    /**
     * Scratch array shared by every getMatrixValue call.
     */
    private float[] mMatrixValues = new float[9];

    private ScaleGestureDetector mScaleGestureDetector;
    /**
     * Limits on the support scale, which is relative to the fitted size; onScale keeps the result
     * strictly between MIN_SCALE and MAX_SCALE.
     */
    private static final float MAX_SCALE = 4.5f;
    private static final float MIN_SCALE = 0.3f;

    private GestureDetector mGestureDetector;
    private FlingRunnable mCurrentFlingRunnable;

    private OnSingleTapListener mOnSingleTapListener;

    public PinchToZoomBitmapView(Context context) {
        super(context);
        init();
    }

    public PinchToZoomBitmapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PinchToZoomBitmapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @SuppressLint("NewApi")
    public PinchToZoomBitmapView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        mScaleGestureDetector = new ScaleGestureDetector(getContext(), mScaleListener);
        mGestureDetector = new GestureDetector(getContext(), mOnGestureListener);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);

        if (mBitmap != null) {
            int saveCount = canvas.save();
            canvas.concat(mDrawMatrix);
            canvas.drawBitmap(mBitmap, 0, 0, null);
            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        mViewBounds.set(0, 0, width, height);

        // onSizeChanged can arrive before setBitmap; in that case setBitmap builds the matrices
        // itself once the view has a size.
        if (width > 0 && height > 0 && mBitmap != null) {
            updateBaseMatrix();
            updateDrawMatrix();
            checkBounds();
        }
    }

    protected void updateDrawMatrix() {
        // postConcat puts the support matrix after the base one, so a support scale of 1 with no
        // translation shows exactly the fitted image.
        mDrawMatrix.reset();
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSupportMatrix);
    }

    private void updateBaseMatrix() {
        mBaseMatrix.reset();
        // Example: a 200x100 bitmap in a 400x400 view scales by min(400/200, 400/100) = 2 to
        // 400x200 and moves down (400 - 200) / 2 = 100.
        mBaseMatrix.setRectToRect(mBitmapBounds, mViewBounds, Matrix.ScaleToFit.CENTER);
        mBitmapBaseRect.set(mBitmapBounds);
        mBaseMatrix.mapRect(mBitmapBaseRect);
    }

    public void setBitmap(Bitmap bitmap) {
        // A null bitmap leaves the matrices as they were; onDraw then draws nothing and
        // onTouchEvent ignores touches.
        mBitmap = bitmap;
        if (mBitmap != null) {
            mBitmapBounds.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
            if (getWidth() > 0 && getHeight() > 0) {
                updateBaseMatrix();
                updateDrawMatrix();
                checkBounds();
            }
        }
        invalidate();
    }

    private float getMatrixValue(Matrix matrix, int valueIndex) {
        // The support matrix only ever receives uniform postScale calls and translations, so
        // MSCALE_X read from it is its current zoom factor.
        matrix.getValues(mMatrixValues);
        return mMatrixValues[valueIndex];
    }

    private void checkAndApplyMatrix() {
        updateDrawMatrix();
        checkBounds();
        invalidate();
    }

    private RectF getDisplayRect() {
        mHelpRect.set(mBitmapBounds);
        mDrawMatrix.mapRect(mHelpRect);
        return mHelpRect;
    }

    protected void checkBounds() {
        // Position of the bitmap on screen after both matrices, in view pixels.
        final RectF rect = getDisplayRect();

        float deltaX = 0;
        float deltaY = 0;

        final float height = rect.height();
        final float width = rect.width();

        // For each axis: an image that fits is centred; an image larger than the view may not
        // leave a gap at either edge, so it is shifted back until it touches. Example: view height
        // 400 with image height 300 and top 20 gives deltaY = (400 - 300) / 2 - 20 = 30; image
        // height 600 with top 10 gives deltaY = -10.
        final int viewHeight = getHeight();
        if (height <= viewHeight) {
            deltaY = (viewHeight - height) / 2 - rect.top;
        } else if (rect.top > 0) {
            deltaY = -rect.top;
        } else if (rect.bottom < viewHeight) {
            deltaY = viewHeight - rect.bottom;
        }

        final int viewWidth = getWidth();
        if (width <= viewWidth) {
            deltaX = (viewWidth - width) / 2 - rect.left;
        } else if (rect.left > 0) {
            deltaX = -rect.left;
        } else if (rect.right < viewWidth) {
            deltaX = viewWidth - rect.right;
        }

        // The correction goes into the support matrix so later gestures start from the corrected
        // position.
        mSupportMatrix.postTranslate(deltaX, deltaY);

        updateDrawMatrix();
    }

    /**
     * If the fling is already running cancel it
     */
    protected void cancelFling() {
        if (mCurrentFlingRunnable != null) {
            // forceFinished makes isFinished true, so the next FlingRunnable.run stops without
            // reposting.
            mCurrentFlingRunnable.cancelFling();
            mCurrentFlingRunnable = null;
        }
    }

    private AnimatedZoomRunnable mAnimatedZoomRunnable;

    protected void cancelAnimatedZoom() {
        if (mAnimatedZoomRunnable != null) {
            mAnimatedZoomRunnable.cancel();
            mAnimatedZoomRunnable = null;
        }
    }

    /**
     * Moves the support scale from mZoomStart to mZoomEnd over ZOOM_DURATION around a fixed focal
     * point, reposting itself about every 16 ms until the interpolation reaches 1 or it is
     * cancelled.
     */
    private class AnimatedZoomRunnable implements Runnable {

        private final float mFocalX, mFocalY;
        private final long mStartTime;
        private final float mZoomStart, mZoomEnd;
        private boolean mIsCancelled = false;

        public AnimatedZoomRunnable(final float currentZoom, final float targetZoom,
                                    final float focalX, final float focalY) {
            mFocalX = focalX;
            mFocalY = focalY;
            mStartTime = System.currentTimeMillis();
            mZoomStart = currentZoom;
            mZoomEnd = targetZoom;
        }

        public void cancel() {
            mIsCancelled = true;
        }

        @Override
        public void run() {
            float t = interpolate();
            final float scale = mZoomStart + t * (mZoomEnd - mZoomStart);
            // postScale multiplies, so the absolute target is turned into a factor relative to the
            // current scale. Example: going from 0.5 to 1, halfway gives scale 0.75, and with the
            // current scale at 0.5 the factor is 1.5.
            final float deltaScale = scale / getMatrixValue(mSupportMatrix, Matrix.MSCALE_X);

            mSupportMatrix.postScale(deltaScale, deltaScale, mFocalX, mFocalY);
            checkAndApplyMatrix();

            // cancel only stops reposting; a run already queued still applies one more step before
            // stopping.
            if (t < 1f && !mIsCancelled) {
                postDelayed(this, SIXTY_FPS_INTERVAL);
            }
        }

        private float interpolate() {
            // Progress comes from wall-clock time, so delayed frames do not stretch the 200 ms
            // animation; clamping to 1 makes the last frame land exactly on mZoomEnd.
            float t = 1f * (System.currentTimeMillis() - mStartTime) / ZOOM_DURATION;
            t = Math.min(1f, t);
            t = INTERPOLATOR.getInterpolation(t);
            return t;
        }
    }

    /**
     * The class exists to preform animation based fling.
     */
    private class FlingRunnable implements Runnable {

        private final OverScroller mOverScroller;
        private int mCurrentX, mCurrentY;

        public FlingRunnable(Context context) {
            mOverScroller = new OverScroller(context);
        }

        public void cancelFling() {
            mOverScroller.forceFinished(true);
        }

        /**
         * The scroller works in scroll coordinates where the position is -rect.left and the range
         * is 0 to (image width - view width). Example: image width 1000, view width 400, left -200
         * gives startX 200 and range 0 to 600. On an axis where the image fits, the range
         * collapses to the start, so that axis does not move.
         */
        public void fling(int viewWidth, int viewHeight, int velocityX,
                          int velocityY) {
            final RectF rect = getDisplayRect();

            final int startX = Math.round(-rect.left);
            final int minX, maxX, minY, maxY;

            if (viewWidth < rect.width()) {
                minX = 0;
                maxX = Math.round(rect.width() - viewWidth);
            } else {
                minX = maxX = startX;
            }

            final int startY = Math.round(-rect.top);
            if (viewHeight < rect.height()) {
                minY = 0;
                maxY = Math.round(rect.height() - viewHeight);
            } else {
                minY = maxY = startY;
            }
            mCurrentX = startX;
            mCurrentY = startY;

            // If neither axis can move, no fling starts, the scroller stays finished and run does
            // nothing.
            if (minX != maxX || minY != maxY) {
                mOverScroller.fling(startX, startY, velocityX, velocityY, minX,
                        maxX, minY, maxY, 0, 0);
            }
        }

        @Override
        public void run() {
            if (!mOverScroller.isFinished()) {
                if (mOverScroller.computeScrollOffset()) {
                    final int newX = mOverScroller.getCurrX();
                    final int newY = mOverScroller.getCurrY();

                    // A growing scroll position means the image moves left or up, so the
                    // translation is the old position minus the new one. This path skips
                    // checkBounds, and the scroller range keeps the edges inside the view.
                    mSupportMatrix.postTranslate(mCurrentX - newX, mCurrentY - newY);
                    updateDrawMatrix();
                    invalidate();

                    mCurrentX = newX;
                    mCurrentY = newY;

                    PinchToZoomBitmapView.this.post(this);
                }
            }
        }
    }

    /**
     * Integer division, so this is 16 ms.
     */
    private static final int SIXTY_FPS_INTERVAL = 1000 / 60;
    private static final int ZOOM_DURATION = 200;
    private static final Interpolator INTERPOLATOR = new AccelerateDecelerateInterpolator();

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        if (mBitmap != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A new touch stops any running fling or zoom-back so the finger takes control
                    // right away.
                    cancelFling();
                    cancelAnimatedZoom();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    float curScale = getMatrixValue(mSupportMatrix, Matrix.MSCALE_X);

                    // Zoomed out below the fitted size: animate back to scale 1 around the centre
                    // of the displayed image.
                    if (curScale < 1) {
                        RectF rect = getDisplayRect();

                        mAnimatedZoomRunnable = new AnimatedZoomRunnable(curScale, 1f,
                                rect.centerX(), rect.centerY());
                        post(mAnimatedZoomRunnable);
                        handled = true;
                    }
                    break;
            }

            // Both detectors get every event, including the down and up handled above; with no
            // bitmap the method returns false so touches pass through.
            if (mScaleGestureDetector.onTouchEvent(event)) {
                handled = true;
            }
            if (mGestureDetector.onTouchEvent(event)) {
                handled = true;
            }
        }
        return handled;
    }

    public void setOnSingleTapListener(OnSingleTapListener mOnSingleTapListener) {
        this.mOnSingleTapListener = mOnSingleTapListener;
    }

    public interface OnSingleTapListener {
        void onSingleTap();
    }

    private GestureDetector.SimpleOnGestureListener mOnGestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            if (mOnSingleTapListener != null) mOnSingleTapListener.onSingleTap();

            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Velocities are negated because the scroller position moves opposite to the image.
            mCurrentFlingRunnable = new FlingRunnable(getContext());
            mCurrentFlingRunnable.fling(getWidth(), getHeight(), -(int) velocityX,
                    -(int) velocityY);
            post(mCurrentFlingRunnable);

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean handled = true;

            // While a pinch is in progress the scroll is ignored, so moving two fingers zooms
            // without also panning.
            if (mScaleGestureDetector.isInProgress()) return false;

            // distanceX and distanceY are the previous position minus the current one, so negating
            // them makes the image follow the finger.
            mSupportMatrix.postTranslate(-distanceX, -distanceY);
            checkAndApplyMatrix();

            return handled;
        }
    };

    private ScaleGestureDetector.OnScaleGestureListener mScaleListener = new ScaleGestureDetector.OnScaleGestureListener() {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scale = getMatrixValue(mSupportMatrix, Matrix.MSCALE_X);
            float scaleFactor = detector.getScaleFactor();

            // A step that would reach or cross a limit is dropped, not clamped. Example: scale 4.4
            // times factor 1.05 gives 4.62, so nothing changes for that event.
            if ((scale * scaleFactor > MIN_SCALE)
                    && (scale * scaleFactor < MAX_SCALE)) {
                mSupportMatrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(),
                        detector.getFocusY());
                checkAndApplyMatrix();
            }
            // Returning true tells the detector the event was used, so the next getScaleFactor is
            // relative to this event and the factors can be multiplied in one at a time.
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning true is required for the detector to go on and send onScale calls.
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    };

}
