/*
 * Draws a stroked ring in a chosen color around a center point, optionally over a wider
 * "protection" ring drawn first in its own color and thickness. Opaque colors are stroked
 * directly. Translucent colors stroke with a repeating tile bitmap tinted by a `SRC_ATOP` color
 * filter, so the tile pattern shows through the tint. Both rings share one `Paint`, and `draw`
 * clears its shader and filter afterwards. The center follows the bounds' center on each bounds
 * change unless `setExactCenter` is called after it.
 */
package com.valvofen.paint.drawables;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.ralrevex.fingerpaintfree.R;

public class ColorCircleDrawable extends Drawable {

	private int mIntrinsicWidth = 0;
	
	private int mIntrinsicHeight = 0;
	
	private float mExactCenterX = 0;
	
	private float mExactCenterY = 0;
	
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private BitmapShader mTilesShader;
	
	private Matrix mTilesShaderMatrix = new Matrix();
	
	private int mColor = Color.WHITE;
	
	private int mColorAlpha = 255;
	
	private float mCircleRadius = 1;
	
	private float mCircleThickness = 1;
	
	private boolean mProtectionCircleEnabled = false;
	
	private int mProtectionCircleColor = 0xffdfdfdf;
	
	private float mProtectionCircleThickness = 1;
	
	private PorterDuffColorFilter mColorFilter;
	
	public ColorCircleDrawable(Context context) {
		Bitmap tileBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.tile);
		mTilesShader = new BitmapShader(tileBitmap, 
				Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);  
		mPaint.setStyle(Paint.Style.STROKE);
	}
	
	public void setProtectionCircleEnabled(boolean enabled) {
		mProtectionCircleEnabled = enabled;
		invalidateSelf();
	}
	
	public void setProtectionCircleColor(int color) {
		mProtectionCircleColor = color;
		if (mProtectionCircleEnabled) {
			invalidateSelf();
		}
	}

	public void setProtectionCircleThickness(float thickness) {
		mProtectionCircleThickness = thickness;
		if (mProtectionCircleEnabled) {
			invalidateSelf();
		}
	}
	
	public void setCircleColor(int color) {
		if (mColor != color) {
			mColor = color;
			mColorAlpha = Color.alpha(color);
			// Only a translucent color needs the tinted-tile path, so an opaque color drops the
			// filter. For example, 0x80FF0000 has alpha 128, so a filter is built, while
			// 0xFFFF0000 gives alpha 255 and no filter.
			if (mColorAlpha < 255) {
				mColorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
			} else {
				mColorFilter = null;
			}
		}
		// Invalidates even when the color is unchanged, so repeated calls still trigger a redraw.
		invalidateSelf();
	}
	
	public void setCircleRadius(float radius) {
		mCircleRadius = radius;
		invalidateSelf();
	}
	
	public void setCircleThickness(float thickness) {
		mCircleThickness = thickness;
		invalidateSelf();
	}
	
	public void setTilesShaderMatrixTranslate(float dx, float dy) {
		mTilesShaderMatrix.setTranslate(dx, dy);
		// Translating the shader's local matrix shifts where the repeating tile pattern starts
		// relative to the canvas, by dx and dy pixels.
		mTilesShader.setLocalMatrix(mTilesShaderMatrix);
	}

	public void setIntrinsicSize(int width, int height) {
		mIntrinsicWidth = width;
		mIntrinsicHeight = height;
	}
	
	@Override
	public int getIntrinsicWidth() {
		return mIntrinsicWidth;
	}
	
	@Override
	public int getIntrinsicHeight() {
		return mIntrinsicHeight;
	}
	
	/**
	 * Values set here are replaced the next time `onBoundsChange` runs.
	 */
	public void setExactCenter(float centerX, float centerY) {
		mExactCenterX = centerX;
		mExactCenterY = centerY;
	}
	
	@Override
	public void onBoundsChange(Rect bounds) {
		mExactCenterX = bounds.exactCenterX();
		mExactCenterY = bounds.exactCenterY();
	}
	
	@Override
	public void draw(Canvas canvas) {
		if (mProtectionCircleEnabled) {
			mPaint.setStrokeWidth(mProtectionCircleThickness);
			mPaint.setColor(mProtectionCircleColor);
			// The protection ring uses the same radius as the main ring and is drawn first, so the
			// main ring paints over its middle. Only the part wider than the main stroke stays
			// visible.
			canvas.drawCircle(mExactCenterX, mExactCenterY, mCircleRadius, mPaint);
		}
		mPaint.setStrokeWidth(mCircleThickness);
		if (mColorAlpha < 255) {
			mPaint.setShader(mTilesShader);
			mPaint.setColorFilter(mColorFilter);
			// With a shader set, only the paint color's alpha is used. Opaque black keeps the
			// tiles fully opaque before the filter blends the translucent color over them.
			mPaint.setColor(Color.BLACK);
		} else {
			mPaint.setColor(mColor);
		}
		canvas.drawCircle(mExactCenterX, mExactCenterY, mCircleRadius, mPaint);
		// Clearing these is needed because the same `Paint` draws the protection ring and later
		// opaque rings, which must not pick up the tile shader or tint.
		mPaint.setShader(null);
		mPaint.setColorFilter(null);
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
