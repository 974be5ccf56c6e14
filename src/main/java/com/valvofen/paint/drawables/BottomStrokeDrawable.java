/*
 * Fills the whole canvas with a main color, then draws a filled strip along the bottom edge of the
 * bounds. `addBottomStroke` converts the strip height from dp to pixels, but the strip rectangle
 * is only placed in `setBounds`. So `addBottomStroke` must be called before bounds are set; until
 * then `mStrokeSize` is 0 and the strip is empty.
 */
package com.valvofen.paint.drawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.valvofen.paint.utils.Utils;

public class BottomStrokeDrawable extends Drawable {

	private Rect mStrokeRect = new Rect();
	
	private Paint mPaint = new Paint();
	
	private Context mContext;
	
	private int mStrokeSize = 0; // In Pixels
	
	private int mMainColor = Color.TRANSPARENT;
	
	public BottomStrokeDrawable(Context context) {
		mContext = context;
		mPaint.setStyle(Paint.Style.FILL);
	}
	
	public void setMainColor(int color) {
		mMainColor = color;
	}
	
	public void addBottomStroke(int color, float sizeDP) {
		mPaint.setColor(color);
		mStrokeSize = Utils.dpToPixels(sizeDP, mContext);
	}
	
	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		super.setBounds(left, top, right, bottom);
		mStrokeRect.left = left;
		// The strip's top is measured up from the bottom edge by the pixel height; with a height
		// of 0, top equals bottom and nothing is drawn.
		mStrokeRect.top = bottom - mStrokeSize;
		mStrokeRect.right = right;
		mStrokeRect.bottom = bottom;
	}
	
	@Override
	public void draw(Canvas canvas) {
		// `drawColor` fills the canvas's whole clip area, not just this drawable's bounds.
		canvas.drawColor(mMainColor);
		canvas.drawRect(mStrokeRect, mPaint);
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
