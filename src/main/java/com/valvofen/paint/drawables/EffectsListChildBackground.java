/*
 * Fills the canvas with light gray, then draws a shadow bitmap along the top edge and a vertically
 * mirrored copy along the bottom edge. Each shadow can be switched off separately, and each switch
 * triggers a redraw. The shadow's bounds and the mirror matrix are both computed in `setBounds`.
 */
package com.valvofen.paint.drawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.ralrevex.fingerpaintfree.R;

public class EffectsListChildBackground extends Drawable {

	private Paint mPaint = new Paint();
	
	private BitmapDrawable mShadow;
	
	private Matrix mBottomShadowMatrix = new Matrix();
	
	private boolean mBottomShadowEnabled = true;
	private boolean mTopShadowEnabled = true;
	
	public EffectsListChildBackground(Context context) {
		mPaint.setStyle(Paint.Style.FILL);
		mShadow = (BitmapDrawable) context.getResources().getDrawable(R.drawable.shadow);
	}
	
	public void setBottomShadowEnabled(boolean enabled) {
		mBottomShadowEnabled = enabled;
		invalidateSelf();
	}
	
	public void setTopShadowEnabled(boolean enabled) {
		mTopShadowEnabled = enabled;
		invalidateSelf();
	}
	
	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		super.setBounds(left, top, right, bottom);
		// The shadow is as tall as its bitmap's intrinsic height and spans the full width.
		mShadow.setBounds(left, top, right, top + mShadow.getIntrinsicHeight());
		mBottomShadowMatrix.reset();
		// Flipping and then translating by the height maps y to (bottom − top) − y. With top 0 and
		// a height of 100, shadow rows 0..10 land on rows 100..90, so the bottom copy faces
		// upward.
		mBottomShadowMatrix.setScale(1, -1);
		mBottomShadowMatrix.postTranslate(0, bottom - top);
	}
	
	@Override
	public void draw(Canvas canvas) {
		// `drawColor` fills the whole canvas clip, not just the bounds.
		canvas.drawColor(0xffebebeb);
		if (mTopShadowEnabled) {
			mShadow.draw(canvas);
		}
		if (mBottomShadowEnabled) {
			int count = canvas.save();
			canvas.concat(mBottomShadowMatrix);
			mShadow.draw(canvas);
			canvas.restoreToCount(count);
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
