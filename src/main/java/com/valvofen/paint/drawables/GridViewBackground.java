/*
 * Paints a filled band in the theme's primary color at the top of its bounds, with a visible
 * height that follows a scroll offset passed to setColorHeaderTop. The constructor picks the shape
 * once. Landscape tablets get a rounded, inset trapezoid, and everything else gets a full-width
 * rectangle. setColorHeaderTop and setColorHeaderEnabled change the enabled flag and band size
 * that draw reads, and they report on/off changes to the listener. Both call the listener
 * directly, so one must be registered first.
 */
package com.valvofen.paint.drawables;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.valvofen.paint.utils.Utils;
import com.ralrevex.fingerpaintfree.R;

public class GridViewBackground extends Drawable {
    /**
     * Reused for the rectangle shape; left is never assigned and stays 0.
     */
    private Rect mColorRect = new Rect();
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTopColorVisibilityChangeListener mOnTopColorVisibilityChangeListener;
    private boolean mColorHeaderEnabled = false;
    private boolean mPreviousColorHeaderState = false;
    private float mGridViewPadding = 0f;
    private float mCornerRadius = 0f;
    private boolean mTabletInLandscapeOrientation = false;
    private Path mPath = new Path();
    /**
     * Full band height: 24dp on landscape tablets, 56dp otherwise. mTopColorSize shrinks from it
     * as the header scrolls away.
     */
    private int mMaxTopColorSize;
    private int mTopColorSize;

    public GridViewBackground(Context context) {
        // Only the constructor sets this, so the shape does not follow a later rotation of this
        // instance.
        mTabletInLandscapeOrientation = Utils.isTablet(context) && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        if (mTabletInLandscapeOrientation) {
            mGridViewPadding = context.getResources().getDimensionPixelSize(R.dimen.gridview_horizontal_padding);
            mCornerRadius = Utils.dpToPixels(8, context);
            mPaint.setPathEffect(new CornerPathEffect(mCornerRadius));
        }

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(context.getResources().getColor(R.color.color_primary));
        mMaxTopColorSize = Utils.dpToPixels(mTabletInLandscapeOrientation ? 24 : 56, context);
        mTopColorSize = mMaxTopColorSize;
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

    @Override
    public void draw(Canvas canvas) {
        // While disabled nothing is painted, leaving the whole bounds transparent.
        if (mColorHeaderEnabled) {
            Rect bounds = getBounds();

            if (!mTabletInLandscapeOrientation) {
                    mColorRect.right = bounds.width();
                    mColorRect.top = 0;
                    mColorRect.bottom = mColorRect.top + mTopColorSize;
                    canvas.drawRect(mColorRect, mPaint);
            } else {
                int width = bounds.width();
                // startY is 0 at full size and negative once scrolled, so the whole trapezoid
                // moves up instead of only getting shorter; for example max 72 and size 50 give
                // startY -22.
                int startY = mTopColorSize - mMaxTopColorSize;

                mPath.reset();

                // The top edge sits 1.5 corner radii above startY, so at startY 0 its rounding
                // lies above the visible top.
                mPath.moveTo(0, startY - (mCornerRadius * (1.5f)));
                mPath.lineTo(width, startY - (mCornerRadius * (1.5f)));
                // The right side slants in to 0.7 of the padding, while the left side has an extra
                // vertex at 0.3 padding and 20% of the band height.
                mPath.lineTo(width - (mGridViewPadding * 0.7f), mTopColorSize + startY);
                mPath.lineTo((mGridViewPadding * 0.7f), mTopColorSize + startY);
                mPath.lineTo(mGridViewPadding * 0.3f, startY + (0.2f * mTopColorSize));
                mPath.close();

                canvas.drawPath(mPath, mPaint);
            }
        }
    }

    public void setOnTopColorVisibilityChangeListener(OnTopColorVisibilityChangeListener listener) {
        mOnTopColorVisibilityChangeListener = listener;
    }

    public void setColorHeaderTop(int top) {
        mPreviousColorHeaderState = mColorHeaderEnabled;
        // The band stays on while any of it is visible. With max 168, top -100 leaves 68, and -168
        // or lower disables it. A positive top makes the size exceed the maximum.
        mColorHeaderEnabled = top > -mMaxTopColorSize;
        if (mColorHeaderEnabled) {
            // The listener fires only on a transition, not on every scroll step.
            if (!mPreviousColorHeaderState)
                mOnTopColorVisibilityChangeListener.onTopColorVisibilityChanged(true);
            mTopColorSize = mMaxTopColorSize + top;
        } else {
            if (mPreviousColorHeaderState)
                mOnTopColorVisibilityChangeListener.onTopColorVisibilityChanged(false);
        }
    }

    public boolean isColorHeaderEnabled() {
        return mColorHeaderEnabled;
    }

    public void setColorHeaderEnabled(boolean enabled) {
        // Unlike setColorHeaderTop, this leaves mTopColorSize as it was, so re-enabling draws the
        // last size.
        if (mColorHeaderEnabled != enabled) {
            mColorHeaderEnabled = enabled;
            mOnTopColorVisibilityChangeListener.onTopColorVisibilityChanged(mColorHeaderEnabled);
        }
    }

    public int getMaxTopColorSize() {
        return mMaxTopColorSize;
    }

    public interface OnTopColorVisibilityChangeListener {
        void onTopColorVisibilityChanged(boolean visible);
    }
}
