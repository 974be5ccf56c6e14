/*
 * Draws an animated icon of two meshing gears turning in opposite directions. The constructor
 * sizes a square to fit both gears on a diagonal and fixes the bounds to it. It then renders each
 * gear once into a bitmap with `createGear`, which uses the shared `mPaint`. `draw` rotates the
 * two bitmaps by an angle taken from uptime and invalidates itself, so it keeps redrawing for as
 * long as it is drawn.
 */
package com.valvofen.paint.drawables;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import com.valvofen.paint.utils.Utils;
import com.ralrevex.fingerpaintfree.R;

public class GearsDrawable extends Drawable {

	private float mBigGearRadius;
	private float mSmallGearRadius;
	
	private float[] mSmallGearCenter;
	private float[] mBigGearCenter;
	
	private Bitmap mSmallGear;
	private Bitmap mBigGear;
	
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private int mSize;
	
	private int mIconColor;
	
	public GearsDrawable(Context context) {
		final int SMALL_GEAR_SIZE = Utils.dpToPixels(38, context);
		final int BIG_GEAR_SIZE = Utils.dpToPixels(74, context);
		
		// The gears touch when their centers are one small radius plus one big radius apart. On a
		// 45° diagonal, each axis offset is that distance times cos 45°. For example, at 1px per
		// dp: hypotenuse (38 + 74) / 2 = 56 and cathetus ≈ 39.6, so `mSize` = (int)(12 + 95.6) =
		// 107. That puts the centers at (25, 25) and (64, 64).
		final float CENTERS_TRIANGLE_HIPOTENUSE = (SMALL_GEAR_SIZE + BIG_GEAR_SIZE) / 2f;
		final float CENTERS_TRIANGLE_CATHETUS = CENTERS_TRIANGLE_HIPOTENUSE * 0.70710677f;
		
		final float CONTENT_SIZE = CENTERS_TRIANGLE_HIPOTENUSE + CENTERS_TRIANGLE_CATHETUS;
		
		final int CONTENT_OFFSET = Utils.dpToPixels(6, context);
		
		mSize = (int) (CONTENT_OFFSET * 2 + CONTENT_SIZE);
		
		setBounds(0, 0, mSize, mSize);
		
		mSmallGearRadius = SMALL_GEAR_SIZE / 2f;
		mBigGearRadius = BIG_GEAR_SIZE / 2f;
		
		mSmallGearCenter = new float[] {CONTENT_OFFSET + mSmallGearRadius, CONTENT_OFFSET + mSmallGearRadius};
		
		mBigGearCenter = new float[] {
				mSize - CONTENT_OFFSET - mBigGearRadius, 
				mSize - CONTENT_OFFSET - mBigGearRadius};
		
		float bigGearToothCornerRadius = Utils.dpToPixelsF(2f, context);
		float smallGearToothCornerRadius = Utils.dpToPixelsF(1f, context);
		
		mIconColor = context.getResources().getColor(R.color.window_icon_color);
		
		mPaint.setStyle(Paint.Style.FILL);
		// `createGear` draws with `mPaint`, so its color and fill style must be set before the
		// gears are rendered.
		mPaint.setColor(mIconColor);
		
		final PorterDuffXfermode CLEAR = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
		
		mSmallGear = createGear(smallGearToothCornerRadius, SMALL_GEAR_SIZE, CLEAR);
		mBigGear = createGear(bigGearToothCornerRadius, BIG_GEAR_SIZE, CLEAR);
	}
	
	@Override
	public int getIntrinsicWidth() {
		return mSize;
	}
	
	@Override
	public int getIntrinsicHeight() {
		return mSize;
	}
	
	private Bitmap createGear(float cornerRadius, int size, PorterDuffXfermode clear) {
		final float CENTER = size / 2f;
		
		// The solid disc's diameter is 78% of the bitmap size and the cleared hole's is 47%.
		final float OUTTER_CIRCLE_RADIUS = (size * 0.78f) / 2;
		final float INNER_CIRCLE_RADIUS = (size * 0.47f) / 2;
		
		Path tooth = new Path();
		
		// Horizontal limits
		final float HORIZONTAL_LEFT_MARGIN = CENTER - OUTTER_CIRCLE_RADIUS / 2;
		final float HORIZONTAL_RIGHT_MARGIN = size - HORIZONTAL_LEFT_MARGIN;
		
		// Outter vertices
		final float OUTTER_VERTEX_LEFT = CENTER - size * 0.047138046f;
		final float OUTTER_VERTEX_RIGHT = CENTER + size * 0.047138046f;
		
		// Slope
		final float SLOPE = 0.2962135f;
		// For a 100px gear: the margin is 50 − 19.5 = 30.5, the outer half width is 4.71 and the
		// slope offset is 9.03. Each tooth therefore narrows from 27.5px wide at the disc to 9.4px
		// at its tip.
		final float SLOPE_OFFSET = SLOPE * HORIZONTAL_LEFT_MARGIN;
		
		// Inner vertices
		final float INNER_VERTEX_LEFT = CENTER - size * 0.047138046f - SLOPE_OFFSET;
		final float INNER_VERTEX_RIGHT = CENTER + size * 0.047138046f + SLOPE_OFFSET;
		
		tooth.moveTo(INNER_VERTEX_LEFT, HORIZONTAL_LEFT_MARGIN);
		tooth.lineTo(OUTTER_VERTEX_LEFT, 0);
		tooth.lineTo(OUTTER_VERTEX_RIGHT, 0);
		tooth.lineTo(INNER_VERTEX_RIGHT, HORIZONTAL_LEFT_MARGIN);
		tooth.lineTo(INNER_VERTEX_RIGHT, HORIZONTAL_RIGHT_MARGIN);
		tooth.lineTo(OUTTER_VERTEX_RIGHT, size);
		tooth.lineTo(OUTTER_VERTEX_LEFT, size);
		tooth.lineTo(INNER_VERTEX_LEFT, HORIZONTAL_RIGHT_MARGIN);
		tooth.close();
		
		Bitmap gear = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(gear);
		
		CornerPathEffect cornerEffect = new CornerPathEffect(cornerRadius);
		// Rounds the tooth's sharp corners; it stays set on `mPaint` for the circles drawn after
		// it.
		mPaint.setPathEffect(cornerEffect);
		
		canvas.drawPath(tooth, mPaint);
		
		// The base bar plus 4 copies rotated by 36° gives 5 double-ended bars, which is 10 teeth
		// spaced 36° apart.
		for (int rotation = 1; rotation <= 4; rotation++) {
			int degrees = rotation * 36;
			canvas.save();
			canvas.rotate(degrees, CENTER, CENTER);
			canvas.drawPath(tooth, mPaint);
			canvas.restore();
		}
		
		// Big circle
		canvas.drawCircle(CENTER, CENTER, OUTTER_CIRCLE_RADIUS, mPaint);
		
		// Inner circle reset
		mPaint.setXfermode(clear);
		canvas.drawCircle(CENTER, CENTER, INNER_CIRCLE_RADIUS, mPaint);
		
		// Stroke
		mPaint.setStyle(Paint.Style.STROKE);
		// Still in `CLEAR` mode, this cuts a thin transparent ring 30% of the way from the hole to
		// the rim. For a 100px gear, the width is (39 − 23.5) / 10 = 1.55 at a radius of 28.15.
		mPaint.setStrokeWidth((OUTTER_CIRCLE_RADIUS - INNER_CIRCLE_RADIUS) / 10);
		
		canvas.drawCircle(CENTER, CENTER, INNER_CIRCLE_RADIUS + 
				(OUTTER_CIRCLE_RADIUS - INNER_CIRCLE_RADIUS) * 0.3f, mPaint);
		
		// Restoring the paint matters because `drawGear` reuses it for the bitmaps and the next
		// `createGear` expects fill with no transfer mode.
		mPaint.setXfermode(null);
		mPaint.setStyle(Paint.Style.FILL);
		
		return gear;
	}
	
	private void drawGear(Canvas canvas, Bitmap gear, float[] gearCenter, 
			float rotationAngle, float gearRadius) {
		canvas.save();
		canvas.rotate(rotationAngle, gearCenter[0], gearCenter[1]);
		// The bitmap is placed so its center lands on the gear center, which is the pivot of the
		// rotation above.
		canvas.drawBitmap(gear, gearCenter[0] - gearRadius, gearCenter[1] - gearRadius, mPaint);
		canvas.restore();		
	}
	
	private static final long GEAR_ROTATION_DURATION = 500;
	
	@Override
	public void draw(Canvas canvas) {
		// Progress runs from 0 to 1 every 500ms, so the angle runs from 0° to 36°. The 36° wrap
		// equals the tooth spacing, so the jump back to 0° looks continuous. For example, an
		// uptime of 1250 gives 250 / 500 = 0.5, which is 18°.
		float progress = (SystemClock.uptimeMillis() % GEAR_ROTATION_DURATION) / ( (float)GEAR_ROTATION_DURATION );
		float rotationAngle = 36 * progress;
		
		// The small gear turns by the negative angle so the two gears rotate in opposite
		// directions, as meshing gears do.
		drawGear(canvas, mSmallGear, mSmallGearCenter, -rotationAngle, mSmallGearRadius);
		drawGear(canvas, mBigGear, mBigGearCenter, rotationAngle, mBigGearRadius);
	
		// Invalidating from inside `draw` schedules another frame, which drives the animation
		// continuously.
		invalidateSelf();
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
