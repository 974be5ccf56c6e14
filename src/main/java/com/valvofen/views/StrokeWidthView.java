/*
 * A preview that draws a sample S-shaped stroke with a Paint supplied by the caller, over a
 * background color and a cached checkerboard, with a thin divider along the bottom. Each size
 * change rebuilds the curve path and redraws the checkerboard bitmap from the transparency tile.
 * The Paint comes only from setPaint, and setStrokeWidth changes that same object, so setPaint has
 * to come first. The nested Converter caches the display density on first use for conversions
 * between dp and pixels.
 */
package com.valvofen.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.ralrevex.fingerpaintfree.R;

public class StrokeWidthView extends View {
	
	public static class Converter {
		
		/**
		 * -1 means the density has not been read yet; the first Context passed in supplies it for
		 * all later calls.
		 */
		private static float sDensityScale = -1;

		private static void checkDensity(Context c) {
			if (sDensityScale == -1) {
			    sDensityScale = c.getResources().getDisplayMetrics().density;
			}
		}
		
		public static int dpToPixels(float dp, Context c) {
			checkDensity(c);
			// Rounds to the nearest pixel; for example, 2 dp at density 2.75 gives 5.5 + 0.5,
			// which is 6.
			return (int) (sDensityScale * dp + 0.5f);
		}
		
		public static float pixelsToDp(float px, Context c) {
			checkDensity(c);
			return px / sDensityScale;
		}
	}
	
	private static final int STROKE_COLOR = Color.parseColor("#dddddd");
	private Paint mPaint;
	private Paint mLinePaint;
	private Path mPath;
	private int mBackgroundColor = Color.WHITE;


	@SuppressLint("NewApi")
	public StrokeWidthView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		      setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		mLinePaint = new Paint();
		mLinePaint.setColor(STROKE_COLOR);
		mLinePaint.setStrokeWidth(Converter.dpToPixels(1, getContext()));
	}
	
	private Bitmap mCachedBackground;
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		calculateStrokePath(w, h);
		
		// Bitmap.createBitmap rejects sizes that are not positive, so a zero-size view keeps no
		// cached background.
		if (w <= 0 || h <= 0) {
			mCachedBackground = null;
			return;
		}
		mCachedBackground = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		
		Rect transparensyTileRect = new Rect(0, 0, w, h);
		
		BitmapDrawable transparencyTile = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.transparency_tile));
		transparencyTile.setTileModeX(Shader.TileMode.REPEAT);
		transparencyTile.setTileModeY(Shader.TileMode.REPEAT);
		transparencyTile.setBounds(transparensyTileRect);
		
		Canvas bitmapCanvas = new Canvas(mCachedBackground);
		transparencyTile.draw(bitmapCanvas);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		if (mCachedBackground != null)
			canvas.drawBitmap(mCachedBackground, 0, 0, null);
		
		// Paints over the checkerboard: an opaque color hides it, while a translucent one lets it
		// show through.
		canvas.drawColor(mBackgroundColor);
		
		canvas.drawPath(mPath, mPaint);
		
		// Centered half a stroke above the bottom edge so that the whole line thickness stays
		// inside the view.
		canvas.drawLine(0, canvas.getHeight() - mLinePaint.getStrokeWidth() / 2f, canvas.getWidth(), canvas.getHeight() - mLinePaint.getStrokeWidth() / 2f, mLinePaint);
		
		super.onDraw(canvas);
	}
	
	/**
	 * Builds a wave through five points, from the left padding at mid-height, up to the top
	 * padding at a quarter of the width, back to the center, down to the bottom padding at three
	 * quarters, and ending at the right padding at mid-height; with w = 400, the x values are pad,
	 * 100, 200, 300 and 400 - pad.
	 */
	private void calculateStrokePath(int w, int h) {
		
		Resources resources = getResources();
		int verticalPadding = resources.getDimensionPixelSize(R.dimen.stroke_width_view_padding_vertical);
		int horizontalPadding = resources.getDimensionPixelSize(R.dimen.stroke_width_view_padding_horizontal);

		int hCenter = w / 2;
		int vCenter = h / 2;

		int[] x = new int[] { horizontalPadding, hCenter - hCenter / 2, hCenter, hCenter + hCenter / 2, w - horizontalPadding };
		int[] y = new int[] { vCenter, verticalPadding, vCenter, h - verticalPadding, vCenter };
	
		mPath = new Path();
		mPath.moveTo(x[0], y[0]);
		mPath.cubicTo(x[0], y[0], x[1], y[1], x[2], y[2]);
		mPath.cubicTo(x[2], y[2], x[3], y[3], x[4], y[4]);
	}
	
	public void setDrawBackgroundColor(int backgroundColor) {
		mBackgroundColor = backgroundColor;
		invalidate();
	}
	
	public void setPaint(Paint paint) {
		mPaint = paint;
		invalidate();
	}
	
	public Paint getPaint() {
		return mPaint;
	}
	
	public void setStrokeWidth(float strokeWidth) {
		// The argument is in dp and is stored in the Paint as whole pixels.
		mPaint.setStrokeWidth(Converter.dpToPixels(strokeWidth, getContext()));
		invalidate();
	}

}
