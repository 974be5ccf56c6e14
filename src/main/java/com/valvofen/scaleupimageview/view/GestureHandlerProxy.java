/*
 * Turns raw touch input into pan, pinch-zoom, fling and single-tap actions on the bitmap drawn by
 * the base view. Every gesture edits the shared support matrix, rebuilds the draw matrix and then
 * re-clamps it with checkBounds, so the image stays centered on an axis where it fits and
 * edge-to-edge where it is larger. Flings and the zoom bounce-back run as runnables posted to the
 * view's message queue, and a new touch-down cancels both. init must be called before touch events
 * arrive, because the two detectors stay null until then.
 */
package com.valvofen.scaleupimageview.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.OverScroller;

/**
 * Class that proxies touch events by interpreting them. Gestures recognized:
 * <ul>
 * <li>Fling</li>
 * <li>Scale</li>
 * <li>Scroll</li>
 * <li>Single tap</li>
 * </ul>
 * It also supports scale limit and bounds check.
 *
 */
public abstract class GestureHandlerProxy extends BaseBitmapView {

    /**
     * Shapes the progress of the bounce-back zoom, which takes ZOOM_DURATION milliseconds.
     */
    private static final Interpolator INTERPOLATOR = new AccelerateDecelerateInterpolator();

    /**
     * Exclusive limits on the support matrix's X scale during a pinch. A step whose result is not
     * strictly inside (0.3, 4.5) is dropped.
     */
    private static final float MIN_SCALE = 0.3f;
    private static final float MAX_SCALE = 4.5f;
    /**
     * Integer division gives a repost delay of 16 ms.
     */
    private static final int SIXTY_FPS_INTERVAL = 1000 / 60;
    public static final int ZOOM_DURATION = 200;
    private ScaleGestureDetector mScaleGestureDetector;
    private GestureDetector mGestureDetector;
    private OnSingleTapListener mOnSingleTapListener;
    private FlingRunnable mCurrentFlingRunnable;
    private AnimatedZoomRunnable mAnimatedZoomRunnable;

    /**
     * Lets onTouchEvent return false without a bitmap, so touches then reach other views.
     */
    private boolean mHasBitmap = false;

    public GestureHandlerProxy(Context context) {
        super(context);
    }

    public GestureHandlerProxy(Context context, AttributeSet attribs) {
        super(context, attribs);
    }

    public GestureHandlerProxy(Context context, AttributeSet attribs,
                               int defStyle) {
        super(context, attribs, defStyle);
    }

    /**
     * Initializes the gesture detectors of GestureHandlerProxy.
     *
     * @param context
     */
    protected void init(Context context) {
        // Both detectors forward to the listener fields declared below, which already exist when
        // this method runs after construction.
        mScaleGestureDetector = new ScaleGestureDetector(
                getContext(), mScaleListener);
        mGestureDetector = new GestureDetector(getContext(), mOnGestureListener);
    }

    private GestureDetector.SimpleOnGestureListener mOnGestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Returns true even without a listener, so the tap counts as handled.
            if (mOnSingleTapListener != null) mOnSingleTapListener.onSingleTap();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {

            // Detector velocities are negated because the scroller works in scroll coordinates,
            // which move opposite to the image offset.
            mCurrentFlingRunnable = new FlingRunnable(getContext());
            mCurrentFlingRunnable.fling(getWidth(), getHeight(),
                    -(int) velocityX, -(int) velocityY);
            post(mCurrentFlingRunnable);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            boolean consumed = false;
            // While a pinch is in progress, two-finger movement would also arrive as scrolls.
            // Ignoring them keeps pinches from panning the image.
            if (!mScaleGestureDetector.isInProgress()) {
                Matrix matrix = getSupportMatrix();
                // distanceX/Y are last-minus-current positions, so the image moves by their
                // negation to follow the finger.
                matrix.postTranslate(-distanceX, -distanceY);
                checkAndApplyMatrix();
                consumed = true;
            }
            return consumed;
        }
    };

    private ScaleGestureDetector.OnScaleGestureListener mScaleListener = new ScaleGestureDetector.OnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            Matrix matrix = getSupportMatrix();

            // The support matrix only ever gets uniform scales and translations here, so MSCALE_X
            // is its overall zoom.
            float curScaleValue = getMatrixValue(matrix, Matrix.MSCALE_X);

            float deltaScale = detector.getScaleFactor();
            float resultScaleValue = curScaleValue * deltaScale;
            // For example, at scale 4.0 with factor 1.2 the result is 4.8, so the step is skipped,
            // but a later factor of 1.1 (4.4) is applied.
            if (resultScaleValue > MIN_SCALE && resultScaleValue < MAX_SCALE) {
                // Scaling about the gesture focus keeps the point between the fingers fixed on
                // screen.
                matrix.postScale(deltaScale, deltaScale, detector.getFocusX(), detector.getFocusY());
                checkAndApplyMatrix();
            }
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

        }
    };

    /**
     * The draw matrix must be rebuilt before checkBounds, because checkBounds measures the bitmap
     * through it. checkBounds then rebuilds it again after its own correction.
     */
    private void checkAndApplyMatrix() {
        updateDrawMatrix();
        checkBounds();
        invalidate();
    }

    /**
     * Returns bitmap bounds mapped to draw matrix (base matrix + support matrix)
     *
     * @return {@link android.graphics.RectF} of mapped bitmap with draw matrix
     */
    private RectF getDisplayRect() {
        // Returns the shared help rect, so the result is overwritten by the next call that uses
        // it. Callers read values out right away.
        RectF helpRect = getHelpRect();
        helpRect.set(getBitmapBounds());
        Matrix matrix = getDrawMatrix();
        matrix.mapRect(helpRect);
        return helpRect;
    }

    /**
     * Ensure that image never goes beyond bounds
     */
    protected void checkBounds() {
        // Get the display rect so that we know how to scroll it
        RectF rect = getDisplayRect();

        // Each axis is handled separately, and a delta stays 0 when the rect already fills the
        // view properly.
        float deltaX = 0, deltaY = 0;

        final float viewHeight = getHeight();
        final float rectHeight = rect.height();
        final float rectWidth = rect.width();


        // If the image doesn't currently fill the view, scroll it up or
        // down so that it does.
        if (rectHeight <= viewHeight) {
            // Image is shorter than available height.
            // Vertically center it since it cannot "fill" all available height.
            deltaY = ((viewHeight - rectHeight) / 2) - rect.top;
        } else if (rect.top > 0) {
            // Image is taller than available height.
            // It's apparently scrolled down from its top left corner so pull it up.
            deltaY = -rect.top;
        } else if (rect.bottom < viewHeight) {
            // Image is taller than its available height.
            // It's apparently scrolled up from its bottom right corner so pull it down.
            deltaY = viewHeight - rect.bottom;
        }

        // Also, if the image doesn't currently fill the view, scroll it left or
        // right so that it does.
        final float viewWidth = getWidth();
        // For example, a 1000 wide view with a 600 wide rect at left 100 gives deltaX = 200 - 100
        // = 100, which centers it. A 1500 wide rect at left 50 gives -50, and one with right 900
        // gives 100.
        if (rectWidth <= viewWidth) {
            deltaX = ((viewWidth - rectWidth) / 2) - rect.left;
        } else if (rect.left > 0) {
            // scrolled right
            deltaX = -rect.left;
        } else if (rect.right < viewWidth) {
            // scrolled left
            deltaX = viewWidth - rect.right;
        }

        // The correction goes on the support matrix, so the base fit-center matrix stays
        // untouched.
        Matrix supportMatrix = getSupportMatrix();
        supportMatrix.postTranslate(deltaX, deltaY);
        updateDrawMatrix();
    }


    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // super recomputes the base matrix for the new size. In view mode the support matrix may
        // now leave gaps, so it is re-clamped.
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (getState() == STATE_VIEW_MODE) checkBounds();
    }

    protected void cancelFling() {
        if (mCurrentFlingRunnable != null) {
            mCurrentFlingRunnable.cancelFling();
            mCurrentFlingRunnable = null;
        }
    }

    protected void cancelAnimatedZoom() {
        if (mAnimatedZoomRunnable != null) {
            mAnimatedZoomRunnable.cancel();
            mAnimatedZoomRunnable = null;
        }
    }

    @Override
    protected void setBitmap(Bitmap bitmap) {
        super.setBitmap(bitmap);
        mHasBitmap = bitmap != null;
        // The bitmap reference changed, so a redraw is needed while it is on screen.
        if (getState() == STATE_VIEW_MODE) invalidate();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // mHasBitmap is updated only by setBitmap.
        if (!mHasBitmap) return false;

        boolean handled = false;
        // getAction is compared raw, so only the plain down, up and cancel codes match.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops any running fling or bounce-back, so the finger takes control
                // at once.
                cancelFling();
                cancelAnimatedZoom();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // scale bounce back
                final float curScale = getMatrixValue(getSupportMatrix(), Matrix.MSCALE_X);
                // Releasing while zoomed out below 1 animates the scale back to 1 around the
                // current display center.
                if (curScale < 1f) {
                    RectF displayRect = getDisplayRect();
                    // The center values are copied into the runnable now, so later reuse of the
                    // help rect does not affect them.
                    mAnimatedZoomRunnable = new AnimatedZoomRunnable(curScale, 1f, displayRect.centerX(), displayRect.centerY());
                    post(mAnimatedZoomRunnable);
                    handled = true;
                }
                break;
        }


        // Both detectors see every event, and the event counts as handled if either consumes it or
        // a bounce-back started.
        if (mScaleGestureDetector.onTouchEvent(event)) handled = true;

        if (mGestureDetector.onTouchEvent(event)) handled = true;

        return handled;
    }

    public void setOnSingleTapListener(OnSingleTapListener onSingleTapListener) {
        mOnSingleTapListener = onSingleTapListener;
    }

    /**
     * Animates the support matrix scale from mZoomStart to mZoomEnd about a fixed focal point, one
     * step per post.
     */
    private class AnimatedZoomRunnable implements Runnable {
        private final float mFocalX;
        private final float mFocalY;
        private final long mStartTime;
        private final float mZoomStart;
        private final float mZoomEnd;
        /**
         * Set from the UI thread through cancel. It stops only further reposts, and a step already
         * queued still runs once.
         */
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
            float scale = mZoomStart + t * (mZoomEnd - mZoomStart);
            Matrix supportMatrix = getSupportMatrix();
            // postScale multiplies, so the delta is the target over the current scale. For
            // example, current 0.5 with target 0.75 gives 1.5.
            float deltaScale = scale / getMatrixValue(supportMatrix, Matrix.MSCALE_X);
            supportMatrix.postScale(deltaScale, deltaScale, mFocalX, mFocalY);
            checkAndApplyMatrix();

            // We haven't hit our target scale yet, so post ourselves again
            if (t < 1f && !mIsCancelled) {
                // Once t reaches 1 the last step has set the exact end scale, and no repost
                // follows.
                GestureHandlerProxy.this.postDelayed(this, SIXTY_FPS_INTERVAL);
            }
        }

        private float interpolate() {
            // Elapsed time as a fraction of ZOOM_DURATION, clamped to 1 so a late frame lands
            // exactly on the target.
            float t = 1f * (System.currentTimeMillis() - mStartTime) / ZOOM_DURATION;
            t = Math.min(1f, t);
            t = INTERPOLATOR.getInterpolation(t);
            return t;
        }
    }

    /**
     * Drives an OverScroller and turns each change in its position into a support-matrix
     * translation.
     */
    private class FlingRunnable implements Runnable {
        private final OverScroller mOverScroller;
        /**
         * The last scroller position applied, used to turn absolute positions into per-step
         * deltas.
         */
        private int mCurrentX, mCurrentY;

        public FlingRunnable(Context context) {
            mOverScroller = new OverScroller(context);
        }

        public void cancelFling() {
            mOverScroller.forceFinished(true);
        }

        public void fling(int viewWidth, int viewHeight,
                          int velocityX, int velocityY) {
            final RectF displayRect = getDisplayRect();

            // The scroll position is the negated image offset. For example, a 3000 wide rect at
            // left -500 in a 1000 wide view starts at 500 with range 0 to 2000.
            final int startX = Math.round(-displayRect.left);
            final int minX, maxX, minY, maxY;

            if (viewWidth < displayRect.width()) {
                minX = 0;
                maxX = Math.round(displayRect.width() - viewWidth);
            } else {
                // An axis where the image fits gets a zero-width range, which pins it at its
                // current position.
                minX = maxX = startX;
            }

            final int startY = Math.round(-displayRect.top);
            if (viewHeight < displayRect.height()) {
                minY = 0;
                maxY = Math.round(displayRect.height() - viewHeight);
            } else {
                minY = maxY = startY;
            }

            mCurrentX = startX;
            mCurrentY = startY;

            // The scroller is started unless the image fits on both axes.
            if (minX != maxX || minY != maxY) {
                // If the scroller is never started, its isFinished stays true and the first run
                // returns at once.
                mOverScroller.fling(startX, startY, velocityX, velocityY, minX,
                        maxX, minY, maxY, 0, 0);
            }
        }

        @Override
        public void run() {
            if (mOverScroller.isFinished()) {
                return; // remaining post that should not be handled
            }

            if (mOverScroller.computeScrollOffset()) {
                final int newX = mOverScroller.getCurrX();
                final int newY = mOverScroller.getCurrY();

                Matrix matrix = getSupportMatrix();
                // The scroll grew by new minus current, so the image moves the opposite way.
                matrix.postTranslate(mCurrentX - newX, mCurrentY - newY);
                // There is no bounds check here, because the scroller range already keeps the
                // image inside the view.
                updateDrawMatrix();
                invalidate();

                mCurrentX = newX;
                mCurrentY = newY;

                // Post next fling step
                GestureHandlerProxy.this.post(this);
            }
        }
    }

    /**
     * Called from onSingleTapConfirmed, so a double tap does not trigger it.
     */
    public interface OnSingleTapListener {
        void onSingleTap();
    }
}
