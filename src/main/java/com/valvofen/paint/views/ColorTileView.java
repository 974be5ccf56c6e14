/*
 * Shows one color swatch inset 15dp from each edge. A repeated tile bitmap is drawn under
 * translucent colors, and a nine-patch frame is drawn on top. onSizeChanged computes the swatch
 * rectangle and sizes the frame to it. The tile drawable is created only when the alpha is below
 * 255: in onSizeChanged, or in setColor once a rectangle exists. onDraw relies on onSizeChanged
 * having run, because mColorRect is null before then.
 */
package com.valvofen.paint.views;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.valvofen.paint.utils.Utils;
import com.ralrevex.fingerpaintfree.R;

public class ColorTileView extends View {
	private static final int COLOR_RECT_MARGIN_DP = 15;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Loaded during field initialization, so the resource is read while the view is being
	 * constructed.
	 */
	private NinePatchDrawable mTopLayer = (NinePatchDrawable) getResources().getDrawable(R.drawable.color_picker_top_layer);
	private Rect mColorRect;
	private BitmapDrawable mTransparancyTile;

	public ColorTileView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public int getColor(){
		return mPaint.getColor();
	}

	public void setColor(int color) {
		mPaint.setColor(color);
		// The tile needs mColorRect for its bounds. Before the first size change, onSizeChanged
		// loads it instead. Once created, the tile stays and is simply covered by opaque colors.
		if (Color.alpha(color) < 255 && mTransparancyTile == null && mColorRect != null){
			loadTransparencyTileDrawable();
		}
		invalidate();
	}

	private void loadTransparencyTileDrawable() {
		mTransparancyTile = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.tile));
		mTransparancyTile.setTileModeX(Shader.TileMode.REPEAT);
		mTransparancyTile.setTileModeY(Shader.TileMode.REPEAT);
		mTransparancyTile.setBounds(mColorRect);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mTransparancyTile != null){
			mTransparancyTile.draw(canvas);
		}
		canvas.drawRect(mColorRect, mPaint);
		mTopLayer.draw(canvas);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		int colorRectMargin = Utils.dpToPixels(COLOR_RECT_MARGIN_DP, getContext());
		// For example, w 200 and h 100 at density 1 give the rectangle (15, 15, 185, 85).
		mColorRect = new Rect(colorRectMargin, colorRectMargin, w - colorRectMargin, h - colorRectMargin);
		mTopLayer.setBounds(mColorRect);

		// The tile is rebuilt on each resize so its bounds follow the new rectangle.
		if (Color.alpha(mPaint.getColor()) < 255) {
			loadTransparencyTileDrawable();
		}
	}
}
