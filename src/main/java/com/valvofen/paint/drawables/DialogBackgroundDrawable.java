/*
 * Builds a dialog background from a rounded drawable with a pointer bitmap on its top edge at an
 * adjustable x position. When the pointer is enabled, the rounded drawable is moved down into a
 * 13dp band and clipped so nothing is painted in the pointer's columns above that band. It clips
 * to a path, or to three rectangles when `Utils.hasHoneycomb()` is true and
 * `Utils.hasJellyBeanMR2()` is false. Geometry is rebuilt in `setBounds`, and in `setPointerX`
 * once bounds exist. `setPointerEnabled` rebuilds nothing, so it must be called before bounds are
 * set.
 */
package com.valvofen.paint.drawables;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.valvofen.paint.utils.Utils;
import com.ralrevex.fingerpaintfree.R;

public class DialogBackgroundDrawable extends Drawable {

	private Context mContext;
	
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private Bitmap mPointer;
	
	private int mPointerX = 0;
	
	private Drawable mDrawable;

	private Path mClipPath = new Path();
	
	private Rect mPointerBounds = new Rect();
	
	private boolean mPointerEnabled = true;
	
	private boolean mBoundsSet = false;
	
	private Rect[] mClipRects = new Rect[3];
	
	public DialogBackgroundDrawable(Context context) {
		mContext = context;
		mPaint.setStyle(Paint.Style.FILL);
		mDrawable = context.getResources().getDrawable(R.drawable.rounded_background);
		mPointer = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_pointer);
	}
	
	public void setPointerX(int pointerX) {
		mPointerX = pointerX;
		// Before the first `setBounds`, the bounds are empty, so the value is only stored and gets
		// clamped later.
		if (mBoundsSet) {
			Rect bounds = getBounds();
			preparePointer(bounds.left, bounds.top, bounds.right, bounds.bottom);
		}
	}
	
	public void setPointerEnabled(boolean enabled) {
		mPointerEnabled = enabled;
	}
	
	private void checkPointerPosition() {
		// Keeps the pointer center at least 7dp plus half the bitmap width (rounded) from the
		// edges. For example, at 2 pixels per dp with a 30px bitmap, the offset is 14 + 15 = 29.
		// With a right edge of 400, x is clamped to [29, 371].
		int boundOffset = Utils.dpToPixels(7, mContext) + (int) (((float) mPointer.getWidth()) / 2 + 0.5f);
		mPointerX = Math.min(Math.max(mPointerX, boundOffset), getBounds().right - boundOffset);
	}
	
	@Override
	public boolean getPadding(Rect padding) {
		padding.left = Utils.dpToPixels(5, mContext);
		padding.right = padding.left;
		padding.bottom = padding.left;
		// The 13dp top padding covers the pointer band and must match `getPaddingTop` below.
		padding.top = Utils.dpToPixels(mPointerEnabled ? 13 : 5, mContext);
		return true;
	}
	
	public int getPaddingTop() {
		return Utils.dpToPixels(mPointerEnabled ? 13 : 5, mContext);
	}
	
	@Override
	public void setAlpha(int alpha) {}
	
	@Override
	public void setColorFilter(ColorFilter cf) {}
	
	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}
	
	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		super.setBounds(left, top, right, bottom);
		preparePointer(left, top, right, bottom);
		mBoundsSet = true;
	}
	
	private void preparePointer(int left, int top, int right, int bottom) {
		checkPointerPosition();
		if (mPointerEnabled) {
			mPointerBounds.top = top;
			mPointerBounds.bottom = top + Utils.dpToPixels(13, mContext);
			mPointerBounds.left = mPointerX - mPointer.getWidth() / 2;
			mPointerBounds.right = mPointerBounds.left + mPointer.getWidth();
			// The rounded drawable starts 5dp above the band's bottom, so its top edge overlaps
			// the band. The clip removes that overlap only in the pointer's columns, where the
			// bitmap is drawn instead.
			mDrawable.setBounds(left, mPointerBounds.bottom - Utils.dpToPixels(5, mContext), right, bottom);
			mClipPath.reset();
			// Traces the bounds outline with a notch cut down to the band's bottom between the
			// pointer's left and right edges.
			mClipPath.moveTo(left, top);
			mClipPath.lineTo(mPointerBounds.left, top);
			mClipPath.lineTo(mPointerBounds.left, mPointerBounds.bottom);
			mClipPath.lineTo(mPointerBounds.right, mPointerBounds.bottom);
			mClipPath.lineTo(mPointerBounds.right, top);
			mClipPath.lineTo(right, top);
			mClipPath.lineTo(right, bottom);
			mClipPath.lineTo(left, bottom);
			mClipPath.close();
			// Together these three rectangles cover the same area as the path: full-height strips
			// left and right of the pointer, and the strip under the pointer below the band.
			for (int i = 0; i < 3; i++) {
				Rect r = new Rect();
				switch (i) {
					case 0:
						r.set(left, top, mPointerBounds.left, bottom);
						break;
					case 1:
						r.set(mPointerBounds.left, mPointerBounds.bottom, 
								mPointerBounds.right, bottom);
						break;
					case 2:
						r.set(mPointerBounds.right, top, right, bottom);
						break;
				}
				mClipRects[i] = r;
			}
		} else {
			mDrawable.setBounds(left, top, right, bottom);
		}
	}
	
	@Override
	public void draw(Canvas canvas) {
		if (mPointerEnabled) {
			if (!Utils.hasJellyBeanMR2() && Utils.hasHoneycomb()) {
				for (Rect clipRect: mClipRects) {
					// Each rectangle gets its own save and restore so the clips do not intersect;
					// the drawable is drawn once per rectangle.
					int count = canvas.save();
					canvas.clipRect(clipRect);
					mDrawable.draw(canvas);
					canvas.restoreToCount(count);
				}
			} else {
				int count = canvas.save();
				canvas.clipPath(mClipPath);
				mDrawable.draw(canvas);
				canvas.restoreToCount(count);
			}
			// The pointer bitmap's bottom is aligned with the bottom of the 13dp band.
			canvas.drawBitmap(mPointer, mPointerBounds.left, 
					mPointerBounds.bottom - mPointer.getHeight(), null);
		} else {
			mDrawable.draw(canvas);
		}
	}
	
}
