/*
 * Previews a brush by drawing a fixed wave-shaped stroke with the current Paint. The stroke sits
 * over a background color, a repeated tile and a nine-patch overlay. onSizeChanged builds the
 * path, clip rectangle and drawable bounds that onDraw uses, so drawing relies on a size change
 * having happened first. When the paint carries an xfermode, the stroke is composed in a bitmap
 * borrowed from the hosting DrawActivity's drawing view and then copied to the screen. Otherwise
 * it is drawn straight onto the view canvas.
 */
package com.valvofen.paint.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.valvofen.paint.appcomponents.DrawActivity;
import com.valvofen.paint.utils.Utils;
import com.ralrevex.fingerpaintfree.R;

public class StrokeView extends View {
	
	private int mBackgroundColor = Color.WHITE;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Rect mClipRect = new Rect();
	private Canvas mCanvas = new Canvas();
	private BitmapDrawable mBackground;
	private NinePatchDrawable mTopLayer;
	private Path mPath;
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public StrokeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		if (Utils.hasHoneycomb()) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		// The round cap and join set here belong only to this initial Paint, because setPaint
		// replaces the whole object.
		mPaint.setDither(true);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStyle(Paint.Style.STROKE);
		
		mTopLayer = (NinePatchDrawable) getResources().getDrawable(R.drawable.stroke_view_overlay);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// The path is rebuilt on every size change, because its points scale with the width and
		// height.
		calculateStrokePath(w, h);
		if (w != oldw || h != oldh) {
			mClipRect.set(0, 0, w, h);
		}
		// Prepare background
		mBackground = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.tile));
		mBackground.setTileModeX(Shader.TileMode.REPEAT);
		mBackground.setTileModeY(Shader.TileMode.REPEAT);
		mBackground.setBounds(0, 0, w, h);
		// Prepare overlay
		mTopLayer.setBounds(0, 0, w, h);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		// Width comes from the parent's measure spec, and height is then forced from it regardless
		// of the height spec.
		setMeasuredDimension(width, getHeight(width));
	}
	
	/**
	 * Height is 3/8 of the width, truncated, so a width of 400 gives 150.
	 */
	public static int getHeight(int width) {
		return (int) (width / 4.f * 1.5f);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		Xfermode xfermode = mPaint.getXfermode();
		// The tile is skipped only when the color is fully opaque and no xfermode is set, since
		// drawColor below then covers the whole canvas.
		if (Color.alpha(mBackgroundColor) != 0xFF || xfermode != null) {
			mBackground.draw(canvas);
		} 
		if (xfermode == null) {
			canvas.drawColor(mBackgroundColor);
			canvas.drawPath(mPath, mPaint);
		} else {
			// The context must be a DrawActivity. Composing in that bitmap lets the xfermode act
			// on the background color drawn there rather than on the tile beneath on screen.
			Bitmap serviceBitmap = ((DrawActivity) getContext()).getDrawingView().getServiceBitmap();
			// Draw the collector bitmap
			mCanvas.setBitmap(serviceBitmap);
			mCanvas.save();
				mCanvas.clipRect(mClipRect);
				// SRC replaces the clipped area outright, so earlier content of the shared bitmap
				// is discarded even when the color is translucent.
				mCanvas.drawColor(mBackgroundColor, PorterDuff.Mode.SRC);
				mCanvas.drawPath(mPath, mPaint);
			mCanvas.restore();
			// Draw the collector bitmap to main canvas
			int restore = canvas.save();
			canvas.clipRect(mClipRect);
			canvas.drawBitmap(serviceBitmap, 0, 0, null);
			canvas.restoreToCount(restore);
		}
		// The overlay goes last, so it sits above the stroke in both branches.
		mTopLayer.draw(canvas);
	}
	
	private void calculateStrokePath(int width, int height) {
		
		float padding = Utils.dpToPixelsF(20, getContext());
		float paddingX = Utils.dpToPixelsF(30, getContext());
		
		int wd2 = width / 2;
		int hd2 = height / 2;
		
		// The five points are the side padding, quarter, half, three quarters and the opposite
		// padding. For width 400 and height 150 the x values are 30dp, 100, 200, 300 and 400 minus
		// 30dp, while y runs 75, 20dp, 75, 150 minus 20dp, 75, so the stroke rises and then dips.
		float[] x = new float[] { paddingX,  wd2 - wd2 / 2, wd2, wd2 / 2 + wd2, width - paddingX };
		float[] y = new float[] { hd2, padding, hd2, height - padding, hd2 };
		
		mPath = new Path();
		mPath.moveTo(x[0], y[0]);
		// The first control point repeats each segment's start, so only the second control point
		// bends each curve.
		mPath.cubicTo(x[0], y[0], x[1], y[1], x[2], y[2]);
		mPath.cubicTo(x[2], y[2], x[3], y[3], x[4], y[4]);
	}
	
	@Override
	public void setBackgroundColor(int color) {
		mBackgroundColor = color;
		invalidate();
	}
	
	public void setPaint(Paint paint) {
		mPaint = paint;
		invalidate();
	}
	
	public Paint getPaint() {
		return mPaint;
	}
	
	public void setThickness(float thickness) {
		// Thickness is taken in dp and stored in pixels, and getThickness converts it back.
		mPaint.setStrokeWidth(Utils.dpToPixelsF(thickness, getContext()));
		invalidate();
	}
	
	public float getThickness() {
		return Utils.pixelsToDp(mPaint.getStrokeWidth(), getContext());
	}
}
