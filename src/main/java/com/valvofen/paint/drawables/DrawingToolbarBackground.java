/*
 * Draws a nine-patch background stretched to the bounds, then evenly spaced thin gray vertical
 * dividers across the width minus the horizontal padding, centered on a configurable y. `draw`
 * does not check for a missing nine-patch, so `setDrawableResource` must be called first. Padding,
 * divider count and vertical center feed the spacing computed in `setBounds`, so they must be set
 * before it.
 */
package com.valvofen.paint.drawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import com.valvofen.paint.utils.Utils;

public class DrawingToolbarBackground extends Drawable {
	
	private Context mContext;
	
	private NinePatchDrawable mDrawable;
	
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private float mHalfOfHeight;
	
	private int mNumLines = 6;
	
	private float mLineMargin;
	
	private float mHalfOfWidth;
	
	private RectF mLineRect = new RectF();
	
	private float mLineVerticalCenter = 0;
	
	private int mPaddingHorizontal = 0;
	
	public DrawingToolbarBackground(Context context) {
		mContext = context;
		mHalfOfHeight = Utils.dpToPixelsF(11, context);
		// The half width is floored at 0.5px, so a divider is always at least 1px wide on
		// low-density screens.
		mHalfOfWidth = Math.max(Utils.dpToPixelsF(0.26f, context), 0.5f);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(0xffe2e2e2);
	}
	
	public void setDrawableResource(int resId) {
		mDrawable = (NinePatchDrawable) mContext.getResources().getDrawable(resId);
	}
	
	public void setPaddingHorizontal(int paddingHorizontal) {
		mPaddingHorizontal = paddingHorizontal;
	}
	
	public void setNumDividers(int numDividers) {
		mNumLines = numDividers;
	}
	
	public void setLineVerticalCenter(float verticalCenter) {
		mLineVerticalCenter = verticalCenter;
	}
	
	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		super.setBounds(left, top, right, bottom);
		if (mDrawable != null) {
			mDrawable.setBounds(left, top, right, bottom);
		}
		// For example, a width of 600, padding of 30 and 6 sections give (600 − 60) / 6 = 90px
		// between dividers. A count of 0 makes this float division infinite instead of throwing,
		// and the loop in `draw` then draws nothing.
		mLineMargin = ((float) (right - left - mPaddingHorizontal * 2)) / ((float)mNumLines);
		mLineRect.top = mLineVerticalCenter - mHalfOfHeight;
		// Each divider is 2 × 11dp = 22dp tall, centered on `mLineVerticalCenter`.
		mLineRect.bottom = mLineRect.top + 2 * mHalfOfHeight;
	}
	
	@Override
	public void draw(Canvas canvas) {
		mDrawable.draw(canvas);
		Rect bounds = getBounds();
		float margin = bounds.left + mPaddingHorizontal;
		// Starting at 1 skips the outer edges, so n sections produce n − 1 dividers. With the
		// example above, they sit at left + 120, 210, 300, 390 and 480.
		for (int i = 1; i < mNumLines; i++) {
			margin += mLineMargin; 
			mLineRect.left = margin - mHalfOfWidth;
			mLineRect.right = margin + mHalfOfWidth;
			canvas.drawRect(mLineRect, mPaint);
		}
	}
	
	@Override
	public void setAlpha(int alpha) {}
	
	@Override
	public void setColorFilter(ColorFilter cf) {}
	
	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}
	
}
