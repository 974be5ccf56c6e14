/*
 * Draws a round color swatch ring for a toolbar. Opaque colors that are not light are stroked
 * straight onto the screen. Translucent or light colors are composed in an off-screen bitmap
 * created in onSizeChanged. There a tile pattern shows under translucent colors, and light gray
 * divider lines edge the ring. setColor decides whether the dividers are needed and invalidates.
 */
package com.valvofen.paint.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.View;

import com.valvofen.paint.utils.Utils;
import com.ralrevex.fingerpaintfree.R;

public class ToolbarColorView extends View {
	
	private Canvas mCanvas;
	private Bitmap mBitmap;
	
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Xfermode mSrcInMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
	
	private Matrix mMatrix = new Matrix();
	
	private int mColor = Color.WHITE;
	private float mOuterRadius, mInnerRadius, mDividerCircleSize;
	
	private BitmapDrawable mTiles;
	private boolean mDrawDividerCircle = false;
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public ToolbarColorView(Context context) {
		super(context);
		if (Utils.hasHoneycomb()) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		mTiles = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.tile));
		// SRC_IN on the tile paint keeps the tile only where the off-screen ring is already
		// painted.
		mTiles.getPaint().setXfermode(mSrcInMode);
		mTiles.setTileModeX(Shader.TileMode.REPEAT);
		mTiles.setTileModeY(Shader.TileMode.REPEAT);
		int tileSize = Utils.dpToPixels(36, context);
		mTiles.setBounds(0, 0, tileSize, tileSize);
		
		mOuterRadius = Utils.dpToPixelsF(12, context);
		mInnerRadius = Utils.dpToPixelsF(8, context);
		mDividerCircleSize = Utils.dpToPixelsF(2, context);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mBitmap);
		mMatrix.reset();
		// This places the 36dp tile so its top-left corner is 20dp up and left of the center,
		// covering a ring whose outer edge reaches 13dp.
		float dy = h / 2.f - Utils.dpToPixelsF(20, getContext());
		float dx = w / 2.f - Utils.dpToPixelsF(20, getContext());
		mMatrix.setTranslate(dx, dy);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		float strokeWidth = mOuterRadius - mInnerRadius;
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(strokeWidth);
		float cx = getWidth( )/ 2.f;
		float cy = getHeight() / 2.f;
		// The stroke is centered on r so it fills from the inner to the outer radius. With 8dp and
		// 12dp radii, a 4dp stroke runs around r = 10dp.
		float r = mInnerRadius + strokeWidth / 2.f;
		boolean colorWithTransparency = Color.alpha(mColor) < 0xFF;
		if (!colorWithTransparency && !mDrawDividerCircle) {
			mPaint.setColor(mColor);
			canvas.drawCircle(cx, cy, r, mPaint);
		} else {
			// Draw the ring off-screen, with a tile pattern under translucent colors
			mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
			// The ring is widened by the divider size, here to 6dp spanning 7dp to 13dp, so the
			// dividers below have pixels to land on.
			mPaint.setStrokeWidth(strokeWidth + mDividerCircleSize);
			if (colorWithTransparency) {
				// Black serves only as a coverage mask. The tile then replaces it, and SRC_ATOP
				// tints it with the translucent color only where the ring exists.
				mPaint.setColor(0xFF000000);
				mCanvas.drawCircle(cx, cy, r, mPaint);
				mCanvas.save();
					mCanvas.concat(mMatrix);
					mTiles.draw(mCanvas);
				mCanvas.restore();
				mCanvas.drawColor(mColor, PorterDuff.Mode.SRC_ATOP);
			} else {
				mPaint.setColor(mColor);
				mCanvas.drawCircle(cx, cy, r, mPaint);
			}
			// With SRC_IN each divider survives only where it overlaps the ring. A 2dp stroke at
			// 7dp covers 6 to 8dp but keeps only 7 to 8dp, and the stroke at 13dp keeps 12 to
			// 13dp.
			mPaint.setXfermode(mSrcInMode);
			mPaint.setStrokeWidth(mDividerCircleSize);
			mPaint.setColor(0xFFDEDEDE);
			mCanvas.drawCircle(cx, cy, mInnerRadius - mDividerCircleSize / 2.f, mPaint);
			mCanvas.drawCircle(cx, cy, mOuterRadius + mDividerCircleSize / 2.f, mPaint);
			// The xfermode is cleared because the same Paint draws the direct ring on later
			// frames.
			mPaint.setXfermode(null);
			
			canvas.drawBitmap(mBitmap, 0, 0, null);
		}
	}
	
	public void setColor(int color) {
		mColor = color;
		// An average RGB above 200 counts as light. White gives 255 and shows dividers, while gray
		// 0x808080 gives 128 and does not. Alpha is ignored here.
		float lightness = (Color.red(color) + Color.green(color) + Color.blue(color)) / 3.f;
		mDrawDividerCircle = lightness > 200;
		invalidate();
	}
}
