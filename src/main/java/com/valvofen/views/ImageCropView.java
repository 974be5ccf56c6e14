/*
 * Shows a bitmap with a border along its edges and a crop rectangle whose aspect ratio matches the
 * drawing surface, which the user drags along the one axis where it has room to move.
 * setDrawingSurfaceSize has to be called before setImageBitmap, because the crop rectangle is
 * sized from that ratio when the bitmap is set. The touch handler moves mCropRect in bitmap pixel
 * coordinates, and the getCropRegion methods report its outer edges as fractions of the bitmap
 * size.
 */
package com.valvofen.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class ImageCropView extends ImageView {

    public enum Side {
        WIDTH, HEIGHT;

        /**
         * Maps WIDTH to HEIGHT and any other value, including null, to WIDTH.
         */
        public static Side inverse(Side side) {
            return side == Side.WIDTH ? HEIGHT : WIDTH;
        };
    }

    private int mCropLineWidth = 0;
    private int mDrawingSurfaceWidth;
    private int mDrawingSurfaceHeight;
    private Paint mPaint;
    private RectF mStrokeRect;
    private RectF mCropRect;
    private float mCropLineCenter;
    /**
     * Axis along which the crop rectangle slides: WIDTH when the bitmap is relatively wider than
     * the surface, else HEIGHT.
     */
    private Side mSide;
    private Context mContext;
    /**
     * Distance from the finger to the rectangle's leading edge, kept during a drag so the
     * rectangle does not jump to the finger.
     */
    private float mTouchDownPoint = 0;
    private Bitmap mBitmap;

    @SuppressLint("NewApi")
    public ImageCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initialize();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    private void initialize() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        mCropLineWidth = StrokeWidthView.Converter.dpToPixels(2, mContext);
        mPaint.setStrokeWidth(mCropLineWidth);
    }

    public void setDrawingSurfaceSize(int drawingSurfaceWidth, int drawingSurfaceHeight) {
        mDrawingSurfaceWidth = drawingSurfaceWidth;
        mDrawingSurfaceHeight = drawingSurfaceHeight;
    }

    /**
     * Insets the bounds by half the line width so the stroke, which is centred on the edges, stays
     * inside them.
     */
    private void setCropRectangle(float left, float top, float right, float bottom, Side side) {
        mSide = side;
        mCropLineCenter = mCropLineWidth / 2f;
        mCropRect = new RectF(mCropLineCenter + left, mCropLineCenter + top, right - mCropLineCenter, bottom
                - mCropLineCenter);
    }

    /**
     * The other axis, which the crop region spans in full.
     */
    public Side getScaledSide() {
        return Side.inverse(mSide);
    }

    /**
     * Adding back the half line width gives the outer edge: a left edge of 376 with a 1 px half
     * line on a 1000 px bitmap gives 375/1000 = 0.375.
     */
    public float getCropRegionLeft() {
        return (mCropRect.left - mCropLineCenter) / mBitmap.getWidth();
    }

    public float getCropRegionTop() {
        return (mCropRect.top - mCropLineCenter) / mBitmap.getHeight();
    }

    public float getCropRegionRight() {
        return (mCropRect.right + mCropLineCenter) / mBitmap.getWidth();
    }

    public float getCropRegionBottom() {
        return (mCropRect.bottom + mCropLineCenter) / mBitmap.getHeight();
    }

    @Override
    public void setImageBitmap(Bitmap image) {
        super.setImageBitmap(image);
        mBitmap = image;
        if (image != null) {

            int height = mBitmap.getHeight();
            int width = mBitmap.getWidth();

            float lineHalf = mCropLineWidth / 2f;
            mStrokeRect = new RectF(lineHalf, lineHalf, width - lineHalf, height - lineHalf);

            // A relatively wider bitmap gets a box of full height centred horizontally; otherwise
            // the box has full width and is centred vertically. A 1000×500 bitmap for a 400×800
            // surface (ratio 0.5) gets a 250×500 box at x offset 375 that slides sideways.
            float imageViewRatio = width / (float) height;
            float drawingSurfaceRatio = mDrawingSurfaceWidth / (float) mDrawingSurfaceHeight;

            if (imageViewRatio >= drawingSurfaceRatio) {

                float cropperHeight = height;
                float cropperWidth = cropperHeight * drawingSurfaceRatio;
                float offset = (width - cropperWidth) / 2;

                setCropRectangle(offset, 0, offset + cropperWidth, cropperHeight, Side.WIDTH);

            } else {
                float cropperWidth = width;
                float cropperHeight = cropperWidth / drawingSurfaceRatio;
                float offset = (height - cropperHeight) / 2;

                setCropRectangle(0, offset, cropperWidth, offset + cropperHeight, Side.HEIGHT);
            }
            // The view is then sized to its content and centred in its parent.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);

            params.gravity = Gravity.CENTER;
            setLayoutParams(params);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            // Records where the leading edge lies relative to the finger.
            if (mSide == Side.WIDTH) {
                mTouchDownPoint = mCropRect.left - event.getX();
            } else {
                mTouchDownPoint = mCropRect.top - event.getY();
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (mSide == Side.WIDTH) {
                float left = event.getX() + mTouchDownPoint;
                // The edge is clamped so the box and its half-line stroke stay inside the bitmap;
                // for a 1000 px bitmap, a 248 px rectangle and a 1 px half line, left ranges from
                // 1 to 751.
                if (left < mCropLineCenter)
                    left = mCropLineCenter;
                if ((mCropRect.width() + left + mCropLineCenter) > mBitmap.getWidth()) {
                    left = mBitmap.getWidth() - mCropRect.width() - mCropLineCenter;
                }
                mCropRect.offsetTo(left, mCropRect.top);
            } else {
                float top = event.getY() + mTouchDownPoint;
                if (top < mCropLineCenter)
                    top = mCropLineCenter;
                if ((mCropRect.height() + top + mCropLineCenter) > mBitmap.getHeight()) {
                    top = mBitmap.getHeight() - mCropRect.height() - mCropLineCenter;
                }
                mCropRect.offsetTo(mCropRect.left, top);
            }
            invalidate();
        }

        return true;
    }

    @SuppressLint("NewApi")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The border around the bitmap is drawn first, then the crop rectangle over it.
        if (mStrokeRect != null) {
            mPaint.setColor(0xFFD3D3D3);
            canvas.drawRect(mStrokeRect, mPaint);
        }
        if (mCropRect != null) {
            mPaint.setColor(0xFF2175CD);
            canvas.drawRect(mCropRect, mPaint);
        }
    }
}
