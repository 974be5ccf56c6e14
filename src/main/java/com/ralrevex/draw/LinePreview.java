/*
 * Shows a preview of the current stroke as an S-shaped curve made of two cubic segments, drawn
 * over a checkerboard tile tinted by a background color. Nothing is drawn until drawCurve supplies
 * a nonzero width; that call copies the stroke paint and builds the path once, so
 * requestLandscapeOrientation changes the shape only if called before the first drawCurve.
 * setEffect and changeStrokeWidth change the copied paint and redraw.
 */
package com.ralrevex.draw;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.ralrevex.fingerpaintfree.R;

public class LinePreview extends View {
	
	int backgroundColor = Color.WHITE;
	Paint paint = new Paint();
	BitmapDrawable tile;
	Context context;
	int viewWidth = 0;
	Path mPath = null;
	CanvasOrientation canvasOrientation = CanvasOrientation.PORTRAIT;
	
	public enum CanvasOrientation {PORTRAIT, LANDSCAPE};
	
	public LinePreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		createTile();
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A zero width means drawCurve has not run yet, so mPath is still null and there is
		// nothing to draw.
		if(viewWidth == 0) {
			return;
		}
		// A software layer is used so the mask filters set by setEffect are drawn.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) { 
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		tile.draw(canvas);
		// The color is drawn over the checkerboard, so a translucent color lets the tile show
		// through while an opaque one hides it.
		canvas.drawColor(backgroundColor);
		canvas.drawPath(mPath, paint);
	}
	
	@SuppressLint("WrongCall")
	public void drawCurve(int backgroundColor, Paint linestroke, int viewWidth) {
		this.backgroundColor = backgroundColor;
		// The stroke is copied into this view's own paint, so later effect and width changes do
		// not touch the caller's paint.
		paint.set(linestroke);
		this.viewWidth = viewWidth;
		if(mPath == null) {
			calculateLinePath();
		}
		invalidate();
	}
	
	public void requestLandscapeOrientation() {
		canvasOrientation = CanvasOrientation.LANDSCAPE;
		invalidate();
	}
	
	public void setEffect(EffectsContainer.Emboss emboss, EffectsContainer.Blur blur, EffectsContainer.DashedPath dashPathEffect) {
		// Only one mask filter can be set, so emboss takes precedence over blur.
		if(emboss != null) {
			paint.setMaskFilter(emboss);
		} else {
			paint.setMaskFilter(blur);
		}
		paint.setPathEffect(dashPathEffect);
		invalidate();
	}
	
	public Paint getPaint() {
		return paint;
	}
	
	public void changeStrokeWidth(int strokeWidth) {
		paint.setStrokeWidth(strokeWidth);
		invalidate();
	}
	
	/**
	 * In portrait the curve runs across the width: for width 600 the x points are paddingX, 150,
	 * 300, 450 and 600 minus paddingX, while y alternates center, top padding, center, bottom
	 * padding, center. Landscape swaps the axes and uses the view width minus 48 dp as the height.
	 */
	private void calculateLinePath() {
		int[] xPositions;
		int[] yPositions;

		int height;
		int width;
		
		if(canvasOrientation == CanvasOrientation.PORTRAIT) {
			
			height = context.getResources().getDimensionPixelSize(R.dimen.linePreviewHeight);
			width = viewWidth;
			
			int paddingY = context.getResources().getDimensionPixelSize(R.dimen.linePreviewPaddingY);
			int paddingX = context.getResources().getDimensionPixelSize(R.dimen.linePreviewPaddingX);
			int xCenter = width / 2;
			int yCenter = height / 2;
			
			xPositions = new int[] { paddingX, xCenter - (xCenter / 2), xCenter,
					xCenter + (xCenter / 2), viewWidth - paddingX };
			
			yPositions = new int[] { yCenter, paddingY, yCenter,
					height - paddingY, yCenter};

		} else {
			
			int tileSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, context.getResources().getDisplayMetrics());
			
			height = viewWidth - tileSize;
			width = context.getResources().getDimensionPixelSize(R.dimen.linePreviewHeight);
			
			int paddingY = context.getResources().getDimensionPixelSize(R.dimen.linePreviewPaddingY);
			int paddingX = context.getResources().getDimensionPixelSize(R.dimen.linePreviewPaddingX);
			int xCenter = width / 2;
			int yCenter = height / 2;
			
			yPositions = new int[] { paddingX, yCenter - (yCenter / 2), yCenter,
					yCenter + (yCenter / 2), height - paddingX };
			
			xPositions = new int[] { xCenter, paddingY, xCenter,
					width - paddingY, xCenter };
		}
		
		// The checkerboard is sized to the same area the curve spans.
		Rect bounds = new Rect(0, 0, width, height);
		tile.setBounds(bounds);
		
		mPath = new Path();
		mPath.moveTo(xPositions[0], yPositions[0]);
		mPath.cubicTo(xPositions[0], yPositions[0], xPositions[1],
				yPositions[1], xPositions[2], yPositions[2]);
		mPath.cubicTo(xPositions[2], yPositions[2], xPositions[3],
				yPositions[3], xPositions[4], yPositions[4]);
	}
	
	/**
	 * Builds one square tile: white with grey top-left and bottom-right quarters, repeated in both
	 * directions to form a checkerboard.
	 */
	private void createTile() {
		int tileSize = context.getResources().getDimensionPixelSize(R.dimen.opacityTileSize);
		Bitmap bitmap = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint rectPaint = new Paint();
		canvas.drawColor(Color.WHITE);
		rectPaint.setAntiAlias(true);
		rectPaint.setColor(Color.parseColor("#cccccc"));
		canvas.drawRect(0, 0, tileSize/2, tileSize/2, rectPaint);
		canvas.drawRect(tileSize/2, tileSize/2, tileSize, tileSize, rectPaint);
		tile = new BitmapDrawable(context.getResources(), bitmap);
		tile.setTileModeX(Shader.TileMode.REPEAT);
		tile.setTileModeY(Shader.TileMode.REPEAT);
	}
}
