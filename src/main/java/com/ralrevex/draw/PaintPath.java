/*
 * A Path that records the paint settings it was drawn with, so a stored stroke can be redrawn with
 * its own width, color, effect and filter by calling editPaint on a shared Paint before drawing
 * it.
 */
package com.ralrevex.draw;

import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;

public class PaintPath extends Path {

	private float mStrokeWidth = 5;
	private int mColor = 0;
	private PathEffect mPathEffect;
	private MaskFilter mMaskFilter;
	private boolean mErased = false;

	public PaintPath() {
		super();
	}

	public void saveParams(float strokeWidth, int color,
			PathEffect pathEffect, MaskFilter maskFilter, boolean isErased) {
		mStrokeWidth = strokeWidth;
		mColor = color;
		mPathEffect = pathEffect;
		mMaskFilter = maskFilter;
		mErased = isErased;
	}

	public boolean isErased() {
		return mErased;
	}

	/**
	 * Sets no other paint property and does not apply the erased flag; callers read isErased
	 * separately.
	 */
	public void editPaint(Paint paint) {
		paint.setStrokeWidth(mStrokeWidth);
		paint.setColor(mColor);
		paint.setPathEffect(mPathEffect);
		paint.setMaskFilter(mMaskFilter);
	}

}
