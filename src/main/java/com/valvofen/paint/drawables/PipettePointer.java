/*
 * Draws a color-picker cursor centered on a point. It has four small bars forming a crosshair, a
 * thin inner ring, a wide translucent outer ring, and a ColorCircleDrawable ring showing the
 * picked color. setLocation moves both this drawable's center and the circle's. setColor passes
 * the color straight to the circle. draw reads these fields on each call, so callers update them
 * and then redraw. Drawing ignores getBounds and paints around the stored location.
 */
package com.valvofen.paint.drawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.valvofen.paint.utils.Utils;

public class PipettePointer extends Drawable {
    private float mLocationX;
    private float mLocationY;
    private float mRectCornerRadius;
    private float mRectWidth;
    private float mRectHeight;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ColorCircleDrawable mColorCircle;
    /**
     * Gap between the center and the inner end of each bar.
     */
    private float mRectMarginFromCenter;
    private Matrix mMatrix = new Matrix();
    private RectF mRect = new RectF();
    private float mInnerCircleRadius;
    private float mInnerCircleStrokeWidth;
    private float mOuterCircleRadius;
    private float mOuterCircleStrokeWidth;

    public PipettePointer(Context context) {
        mOuterCircleRadius = Utils.dpToPixelsF(56, context);
        mColorCircle = new ColorCircleDrawable(context);
        // The color ring shares the 56dp radius of the translucent outer ring drawn in draw, so
        // the two overlap.
        mColorCircle.setCircleRadius(mOuterCircleRadius);
        mColorCircle.setCircleThickness(Utils.dpToPixelsF(22, context));
        mColorCircle.setProtectionCircleEnabled(true);
        mColorCircle.setProtectionCircleColor(0xFF4B4B4B);
        mColorCircle.setProtectionCircleThickness(Utils.dpToPixelsF(26, context));
        mRectCornerRadius = Utils.dpToPixelsF(0.7f, context);
        mRectWidth = Utils.dpToPixelsF(10, context);
        mRectHeight = Utils.dpToPixelsF(2, context);
        mRectMarginFromCenter = Utils.dpToPixelsF(3, context);
        mOuterCircleRadius = Utils.dpToPixelsF(56, context);
        mOuterCircleStrokeWidth = Utils.dpToPixelsF(30, context);
        // The inner ring passes through the outer ends of the bars: a 10dp bar plus a 3dp gap
        // gives a 13dp radius.
        mInnerCircleRadius = mRectWidth + mRectMarginFromCenter;
        mInnerCircleStrokeWidth = Utils.dpToPixelsF(2, context);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    public void setColor(int color) {
        mColorCircle.setCircleColor(color);
    }

    public void setLocation(float x, float y) {
        mLocationX = x;
        mLocationY = y;
        mColorCircle.setExactCenter(x, y);
    }

    /**
     * Rotates about the pointer location, not the rect's own center, so a single bar left of
     * center lands on each arm. restoreToCount undoes the rotation before later drawing.
     */
    private void drawRect(RectF rect, Canvas canvas, int angle) {
        int saveCount = canvas.save();
        mMatrix.setRotate(angle, mLocationX, mLocationY);
        canvas.concat(mMatrix);
        canvas.drawRoundRect(rect, mRectCornerRadius, mRectCornerRadius, mPaint);
        canvas.restoreToCount(saveCount);
    }

    @Override
    public void draw(Canvas canvas) {
        int curAngle;

        // A horizontal bar, vertically centered on the location, ending mRectMarginFromCenter to
        // its left.
        mRect.top = mLocationY - (mRectHeight / 2);
        mRect.bottom = mRect.top + mRectHeight;
        mRect.right = mLocationX - mRectMarginFromCenter;
        mRect.left = mRect.right - mRectWidth;

        mPaint.setColor(0xFF4B4B4B);
        mPaint.setStyle(Paint.Style.FILL);

        // Angles 0, 90, 180 and 270 put bars to the left, top, right and bottom of the center.
        for (curAngle = 0; curAngle <= 270; curAngle += 90) {
            drawRect(mRect, canvas, curAngle);
        }

        // The paint keeps the bar color for the inner ring; only style and width change.
        mPaint.setStrokeWidth(mInnerCircleStrokeWidth);
        mPaint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(mLocationX, mLocationY, mInnerCircleRadius, mPaint);
        // The stroke is centered on the radius, so this 30dp ring covers 41dp to 71dp from the
        // center.
        mPaint.setColor(0x90FFFFFF);
        mPaint.setStrokeWidth(mOuterCircleStrokeWidth);
        canvas.drawCircle(mLocationX, mLocationY, mOuterCircleRadius, mPaint);
        // Drawn last so the color ring sits above both rings.
        mColorCircle.draw(canvas);
    }
}
