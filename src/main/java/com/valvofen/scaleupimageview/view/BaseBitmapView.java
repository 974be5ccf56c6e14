package com.valvofen.scaleupimageview.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.valvofen.scaleupimageview.other.AppMatrix;

/**
 * Base view class for displaying bitmap with {@link android.graphics.Matrix}.</p>
 * Bitmap displays according to two matrices - base matrix and support matrix.
 * Base matrix supports bitmap scaling to fit in center of the view.
 * This includes preserving its aspect ratio.
 * Support matrix supports any scaling or translation use cases
 * that user may want to do.
 * Finally view displays bitmap scaled and translated to
 * {@link #mDrawMatrix}.
 *
 */
public abstract class BaseBitmapView extends View {

    /**
     * Scaling has not been started
     */
    public static final int STATE_NOT_STARTED = 1;

    /**
     * View is running initial scale to clip rect animation
     */
    public static final int STATE_SCALE_UP_ANIM_RUNNING = 2;

    /**
     * Scale up animation has finished and the bitmap is shown
     */
    public static final int STATE_VIEW_MODE = 3;

    /**
     * View is running clip rect to initial scale animation
     */
    public static final int STATE_SCALE_DOWN_ANIM_RUNNING = 4;

    private Paint mPaint = new Paint();

    /**
     * Matrix that scales bitmap to fill in center of view
     */
    private Matrix mBaseMatrix = new Matrix();

    /**
     * Matrix that support any transformations: panning, scaling, etc.
     */
    private Matrix mSupportMatrix = new Matrix();

    /**
     * Matrix representing scaling and translation that is applied during
     * drawing onto the view
     */
    private Matrix mDrawMatrix = new Matrix();

    private AppMatrix mHelpMatrix = new AppMatrix();

    private RectF mHelpRect = new RectF();

    private RectF mViewBounds = new RectF();

    private RectF mBitmapBounds = new RectF();

    /**
     * Rect that represents starting bitmap image when
     * scale up animation is beginning
     */
    private RectF mBitmapStartClipRect = new RectF();

    /**
     * Bitmap bounds mapped by the base matrix
     */
    private RectF mBitmapBaseRect = new RectF();

    /**
     * Current view rect that controls what area of the bitmap to draw
     */
    private RectF mBitmapCurrentClipRect = new RectF();

    private int mBitmapWidth = 0;

    private int mBitmapHeight = 0;

    protected int mViewWidth = 0;

    protected int mViewHeight = 0;

    protected Bitmap mBitmap;

    private float[] mMatrixValues = new float[9];

    /**
     * Aspect ratio (width / height) of the start clip rect,
     * which is fitted into the center of the bitmap bounds.
     */
    private float mBitmapClipRectRatio = 1f;

    private boolean mBitmapClipRectEnabled = true;

    private int mState = STATE_NOT_STARTED;

    public BaseBitmapView(Context context) {
        super(context);
    }

    public BaseBitmapView(Context context, AttributeSet attribs) {
        super(context, attribs);
    }

    public BaseBitmapView(Context context, AttributeSet attribs, int style) {
        super(context, attribs, style);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);
        if(mBitmap != null) {
            // The save count lets restoreToCount undo both the concat and the clip, so neither
            // carries into later drawing on this canvas.
            int state = canvas.save();
            canvas.concat(mDrawMatrix);
            if(mBitmapClipRectEnabled) {
                // The clip comes after concat, so mBitmapCurrentClipRect is in bitmap pixel
                // coordinates, not view coordinates.
                canvas.clipRect(mBitmapCurrentClipRect);
            }
            canvas.drawBitmap(mBitmap, 0, 0, mPaint);
            canvas.restoreToCount(state);
        }
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        mViewBounds.set(0, 0, width, height);
        mViewWidth = width;
        mViewHeight = height;
        // Both the view size and the bitmap are needed here. setBitmap makes the same check, so
        // whichever arrives last builds the matrices.
        if(mViewWidth > 0 && mViewHeight > 0 && mBitmap != null) {
            updateBaseMatrix();
            updateClipRect();
        }
    }

    protected void updateDrawMatrix() {
        mDrawMatrix.reset();
        // Base is applied first and support is post-concatenated, so support translations and
        // scale focus points are in view coordinates.
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSupportMatrix);
    }

    /**
     * Should be invoked when bitmap or view size change.
     */
    private void updateBaseMatrix() {
        mBaseMatrix.reset();
        // CENTER keeps the aspect ratio and fits the whole bitmap inside the view. E.g. a 1000x500
        // bitmap in a 500x500 view scales by 0.5 and maps to (0,125,500,375).
        mBaseMatrix.setRectToRect(mBitmapBounds, mViewBounds, Matrix.ScaleToFit.CENTER);
        mBitmapBaseRect.set(mBitmapBounds);
        // This is the bitmap's on-screen rect before any support transform.
        mBaseMatrix.mapRect(mBitmapBaseRect);
    }

    /**
     * Should be invoked when bitmap or view size change.
     */
    private void updateClipRect() {
        // This is a unit rect with the requested width/height ratio. Fitting it CENTER into the
        // bitmap bounds gives the largest centered rect of that ratio, in bitmap pixels. E.g.
        // ratio 1 on 1000x500 gives (250,0,750,500).
        mBitmapStartClipRect.set(0, 0, mBitmapClipRectRatio, 1);
        // The help matrix is shared and reset on each getHelpMatrix call, so it is only valid
        // until the next call.
        Matrix helpMatrix = getHelpMatrix();
        helpMatrix.setRectToRect(mBitmapStartClipRect, mBitmapBounds, Matrix.ScaleToFit.CENTER);
        helpMatrix.mapRect(mBitmapStartClipRect);
    }

    /**
     * Set bitmap to use in view.
     * @param bitmap
     */
    protected void setBitmap(Bitmap bitmap) {
        // A null bitmap leaves the old dimensions, bounds and matrices as they were.
        mBitmap = bitmap;
        if(mBitmap != null) {
            mBitmapWidth = mBitmap.getWidth();
            mBitmapHeight = mBitmap.getHeight();
            mBitmapBounds.set(0, 0, mBitmapWidth, mBitmapHeight);
            if(mViewWidth > 0 && mViewHeight > 0) {
                updateBaseMatrix();
                updateClipRect();
            }
        }
    }

    protected Matrix getBaseMatrix() {
        return mBaseMatrix;
    }

    protected Matrix getSupportMatrix() {
        return mSupportMatrix;
    }

    protected Matrix getDrawMatrix() {
        return mDrawMatrix;
    }

    /**
     * The same instance is returned every time, already reset. Callers must not keep it across
     * another call.
     */
    protected AppMatrix getHelpMatrix() {
        mHelpMatrix.reset();
        return mHelpMatrix;
    }

    /**
     * All reads share one values array, so the result must be used before the next call.
     * valueIndex is a Matrix index constant such as MSCALE_X.
     */
    protected float getMatrixValue(Matrix matrix, int valueIndex) {
        matrix.getValues(mMatrixValues);
        return mMatrixValues[valueIndex];
    }

    protected RectF getHelpRect() {
        return mHelpRect;
    }

    protected void setBitmapClipRectEnabled(boolean bitmapClipRectEnabled) {
        mBitmapClipRectEnabled = bitmapClipRectEnabled;
    }

    /**
     * The clip rect depends only on the bitmap bounds, so it is recomputed whenever a bitmap is
     * present, even before the view has a size.
     */
    protected void setBitmapClipRectRatio(float bitmapClipRectRatio) {
        mBitmapClipRectRatio = bitmapClipRectRatio;
        if(mBitmap != null) {
            updateClipRect();
        }
    }

    /**
     * Receives padding from bitmap start clip rect to bitmap bounds inside clip rect.
     * @param padding
     */
    protected void getBitmapStartClipRectPaddingInsideBounds(RectF padding) {
        padding.left = mBitmapStartClipRect.left - mBitmapBounds.left;
        padding.top = mBitmapStartClipRect.top - mBitmapBounds.top;
        padding.right = mBitmapBounds.right - mBitmapStartClipRect.right;
        padding.bottom = mBitmapBounds.bottom - mBitmapStartClipRect.bottom;
    }

    protected RectF getBitmapStartClipRect() {
        return mBitmapStartClipRect;
    }

    protected void setBitmapClipRect(float left, float top, float right, float bottom) {
        mBitmapCurrentClipRect.set(left, top, right, bottom);
    }

    protected RectF getBitmapBaseRect() {
        return mBitmapBaseRect;
    }

    /**
     * This returns the shared help rect, which the next getHelpRect user overwrites.
     */
    protected RectF getBitmapDisplayRect() {
        mHelpRect.set(mBitmapBaseRect);
        mSupportMatrix.mapRect(mHelpRect);
        return mHelpRect;
    }

    /**
     * Retrieves source rect of the {@link #mBitmap bitmap}:
     * (0, 0, bitmap width, bitmap height).
     *
     * @return source rect of the {@link #mBitmap bitmap}
     */
    protected RectF getBitmapBounds() {
        return mBitmapBounds;
    }

    protected void setEfficientDrawingEnabled(boolean enabled) {
        // Passing true turns antialiasing, dithering and bitmap filtering off, trading quality for
        // drawing cost.
        mPaint.setAntiAlias(!enabled);
        mPaint.setDither(!enabled);
        mPaint.setFilterBitmap(!enabled);
    }

    public int getState() {
        return mState;
    }

    protected void setState(int state) {
        mState = state;
    }

    /**
     * Returns a StateBundle holding the current state and bitmap.
     * Clients may keep it, e.g. in {@link android.app.Activity#onDestroy()},
     * to restore the view later.
     *
     * @return StateBundle with fields representing current view state.
     */
    public StateBundle getStateBundle() {
        // Only state and bitmap are filled here. startRect, scaleAnimationFraction and
        // startRectPadding keep their defaults.
        StateBundle stateBundle = new StateBundle();
        stateBundle.state = mState;
        stateBundle.bitmap = mBitmap;
        return stateBundle;
    }

    /**
     * Class for holding data representing view state.
     * @hide
     */
    public static class StateBundle {
        Bitmap bitmap;
        RectF startRect = new RectF();
        float scaleAnimationFraction;
        RectF startRectPadding = new RectF();
        public int state;
    }
}
