/*
 * A color picker that draws three horizontal red, green and blue sliders above an alpha slider and
 * a preview swatch, and turns drags on them into 0 to 255 channel values kept in one ARGB array.
 * onSizeChanged must run before onDraw or any touch event, because it builds every rectangle and
 * the pixels-per-value scales that both drawing and touch handling use. A touch down picks the
 * slider under the finger, and later moves keep editing that slider, clamped to its ends, until up
 * or cancel releases it. Each change redraws the view and notifies the color listener, and
 * setColor does the same.
 */
package com.valvofen.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.MotionEvent;
import android.view.View;

import com.ralrevex.draw.DrawActivity;
import com.ralrevex.fingerpaintfree.R;

public class RGBView extends View {

	/**
	 * Thumb bitmap, drawn centered on each slider's current position.
	 */
	private Bitmap mSlider;
	/**
	 * Scratch rectangle that drawSeekBar reuses on every draw for the unfilled and filled parts of
	 * a bar; it is created in onSizeChanged.
	 */
	private Rect mColorRect;
	private Rect mFinalColorRect;
	private Rect mTransparencySliderRect;
	private Rect mRedSliderRect;
	private Rect mGreenSliderRect;
	private Rect mBlueSliderRect;
	/**
	 * Nine-patch frame drawn over each slider bar and over the swatch.
	 */
	private NinePatchDrawable mTopLayer;
	private DrawActivity.OnColorChangedListener mOnColorChangedListener;
	private int mSliderRectHeightPx;
	private int mSliderRectMarginPx;
	private int mTransparencySliderRectMarginPx;
	private int mScaleLineWidthPx;
	private int mScaleLineHeightPx;
	private int mScaleLineMarginPx;
	private static final int NUM_SCALE_LINES = 20;
	private BitmapDrawable mTransparancyTile;
	/**
	 * Alpha units per pixel of alpha slider width; for example, a width of 510 px gives 0.5.
	 */
	private float mAlphaPerPx;
	private float mRGBPerPx;
	private static final int SCALE_LIGHT_COLOR = 0xfffcfcfc;
	private static final int SCALE_DARK_COLOR = 0xffc9c9c9;
	private static final int SLIDER_RECT_HEIGHT_DP = 60;
	private static final int TRANSPARENCY_SLIDER_RECT_MARGIN_DP = 15;
	private static final int SLIDER_RECT_MARGIN_DP = 20;
	private static final int SCALE_LINE_WIDTH_DP = 1;
	private static final int SCALE_LINE_HEIGHT_DP = 5;
	private static final int SCALE_LINE_MARGIN_DP = 6;
	private Paint mPaint;
	/**
	 * Channels in the order alpha, red, green, blue, each kept in 0 to 255; the view starts as
	 * opaque white.
	 */
	private int[] mARGB = new int[] { 0xff, 0xff, 0xff, 0xff };
	/**
	 * The slider captured at ACTION_DOWN that later moves edit; it is null between gestures.
	 */
	private Area mSelectedArea;

	@SuppressLint("NewApi")
	public RGBView(Context context) {
		super(context);

		final float scale = getResources().getDisplayMetrics().density;

		mSliderRectHeightPx = getDimensionPixelSize(SLIDER_RECT_HEIGHT_DP, scale);
		mTransparencySliderRectMarginPx = getDimensionPixelSize(TRANSPARENCY_SLIDER_RECT_MARGIN_DP, scale);
		mSliderRectMarginPx = getDimensionPixelSize(SLIDER_RECT_MARGIN_DP, scale);
		mScaleLineWidthPx = getDimensionPixelSize(SCALE_LINE_WIDTH_DP, scale);
		mScaleLineHeightPx = getDimensionPixelSize(SCALE_LINE_HEIGHT_DP, scale);
		mScaleLineMarginPx = getDimensionPixelSize(SCALE_LINE_MARGIN_DP, scale);
		
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStrokeWidth(mScaleLineWidthPx);

		mTopLayer = (NinePatchDrawable)  getResources().getDrawable(R.drawable.color_picker_top_layer);
		mTransparancyTile = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.transparency_tile));

		mSlider = BitmapFactory.decodeResource(getResources(), R.drawable.slider_horizontal);
	}

	private int getDimensionPixelSize(float dimensionDp, float scale) {
		
		// Rounds to the nearest pixel; for example, 15 dp at density 1.5 gives 22.5 + 0.5 = 23.
		return (int) (dimensionDp * scale + 0.5f);
		
	}

	public void setOnColorChangedListener(DrawActivity.OnColorChangedListener onColorChangedListener) {
		mOnColorChangedListener = onColorChangedListener;
	}

	private Shader createTransparencyShader(int startColor, Rect rect) {
		// Runs from the full color at the left edge to transparent at the right, matching the
		// alpha thumb, which sits at the left for alpha 255.
		return new LinearGradient(rect.left, rect.centerY(), rect.right, rect.centerY(), startColor, Color.TRANSPARENT, Shader.TileMode.CLAMP);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// The checkerboard goes down first so that it shows through the transparent end of the
		// gradient.
		mTransparancyTile.setBounds(mTransparencySliderRect);
		mTransparancyTile.draw(canvas);

		mPaint.setShader(createTransparencyShader(Color.rgb(mARGB[1], mARGB[2], mARGB[3]), mTransparencySliderRect));
		canvas.drawRect(mTransparencySliderRect, mPaint);

		// Clears the gradient so that the later fills use plain colors.
		mPaint.setShader(null);

		mTopLayer.setBounds(mTransparencySliderRect);
		mTopLayer.draw(canvas);

		final int redXPosition = getRedX();
		drawSeekBar(canvas, mRedSliderRect, 0xffdf5050, redXPosition);

		final int greenXPosition = getGreenX();
		drawSeekBar(canvas, mGreenSliderRect, 0xff2ab718, greenXPosition);

		final int blueXPosition = getBlueX();
		drawSeekBar(canvas, mBlueSliderRect, 0xff2175cd, blueXPosition);

		final int transparencyXPosition = getTransparensyX();

		// The swatch shows the combined color, alpha included, over the checkerboard.
		mPaint.setColor(Color.argb(mARGB[0], mARGB[1], mARGB[2], mARGB[3]));
		mTransparancyTile.setBounds(mFinalColorRect);
		mTransparancyTile.draw(canvas);
		canvas.drawRect(mFinalColorRect, mPaint);

		mPaint.setAlpha(0xff);

		mTopLayer.setBounds(mFinalColorRect);
		mTopLayer.draw(canvas);

		// The alpha thumb is drawn last so it sits above both the gradient and the frame.
		final float sliderX = (transparencyXPosition) - mSlider.getWidth() / 2f;
		final float sliderY = mTransparencySliderRect.centerY() - mSlider.getHeight() / 2f;
		canvas.drawBitmap(mSlider, sliderX, sliderY, null);

		super.onDraw(canvas);

		}

	/**
	 * Draws 21 tick marks above the bar, each a dark line with a light line one stroke width to
	 * its right, then fills the bar gray to the right of drawPosition and in currentColor to its
	 * left, and ends with the frame and the thumb.
	 */
	private void drawSeekBar(Canvas canvas, Rect seekBarRect, int currentColor, int drawPosition) {

		mPaint.setStyle(Paint.Style.STROKE);

		int scaleLineHeight;
		float scaleLineStartingX = seekBarRect.left;
		// Integer division: a width of 305 gives a step of 15, so the last tick lands at left +
		// 300 rather than at the right edge.
		float scaleLineStep = seekBarRect.width() / NUM_SCALE_LINES;

		for (int i = 0; i <= NUM_SCALE_LINES; i++) {

			// Ticks 0, 5, 10, 15 and 20 are drawn at double height.
			if (i % 5 == 0 || i == 0)
				scaleLineHeight = mScaleLineHeightPx * 2;
			else
				scaleLineHeight = mScaleLineHeightPx;

			mPaint.setColor(SCALE_DARK_COLOR);
			canvas.drawLine(scaleLineStartingX, seekBarRect.top - mScaleLineMarginPx, scaleLineStartingX, seekBarRect.top - mScaleLineMarginPx - scaleLineHeight, mPaint);

			mPaint.setColor(SCALE_LIGHT_COLOR);
			canvas.drawLine(mScaleLineWidthPx + scaleLineStartingX, seekBarRect.top - mScaleLineMarginPx, mScaleLineWidthPx + scaleLineStartingX, seekBarRect.top - mScaleLineMarginPx - scaleLineHeight, mPaint);

			scaleLineStartingX += scaleLineStep;

		}

		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(0xffe3e3e3);

		// The gray part spans from the thumb to the right edge; the colored part below spans from
		// the left edge to the thumb.
		mColorRect.set(seekBarRect);
		mColorRect.left = drawPosition;
		canvas.drawRect(mColorRect, mPaint);

		mPaint.setColor(currentColor);
		mColorRect.set(seekBarRect);
		mColorRect.right = drawPosition;
		canvas.drawRect(mColorRect, mPaint);

		mTopLayer.setBounds(seekBarRect);
		mTopLayer.draw(canvas);
		canvas.drawBitmap(mSlider, drawPosition - mSlider.getWidth() / 2f, seekBarRect.centerY() - mSlider.getHeight() / 2f, null);

	}

	/**
	 * Splits a packed color into the channel array and notifies the listener, even when the change
	 * comes from code rather than from touch.
	 */
	public void setColor(int argb) {
		mARGB[0] = Color.alpha(argb);
		mARGB[1] = Color.red(argb);
		mARGB[2] = Color.green(argb);
		mARGB[3] = Color.blue(argb);

		invalidate();
		if (mOnColorChangedListener != null)
			mOnColorChangedListener.onColorChanged(mARGB[0], mARGB[1], mARGB[2], mARGB[3]);
	}

	public int getColor() {
		return Color.argb(mARGB[0], mARGB[1], mARGB[2], mARGB[3]);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// The alpha slider is inset by the margin, leaves a strip of mSliderRectHeightPx at the
		// right for the swatch, and sits one margin above the bottom.
		final int transparencySliderRectHeight = mSliderRectHeightPx - mTransparencySliderRectMarginPx;
		mTransparencySliderRect = new Rect(mTransparencySliderRectMarginPx, h - transparencySliderRectHeight, w - mSliderRectHeightPx, h - mTransparencySliderRectMarginPx);
		mFinalColorRect = new Rect(mTransparencySliderRect.right + mTransparencySliderRectMarginPx, h - transparencySliderRectHeight, w - mTransparencySliderRectMarginPx,
				h - mTransparencySliderRectMarginPx);

		final int sliderRectHeight = mSliderRectHeightPx - mSliderRectMarginPx * 2;
		// Splits the space above the alpha slider into four equal gaps around three bars; for
		// example, with top 300 and bar height 20, the gap is (300 - 60) / 4 = 60, so the bars
		// span 60 to 80, 140 to 160 and 220 to 240.
		final int distance = (int) ((mTransparencySliderRect.top - 3f * sliderRectHeight) / 4f + 0.5f);

		mRedSliderRect = new Rect(mTransparencySliderRectMarginPx, distance, w - mTransparencySliderRectMarginPx, distance + sliderRectHeight);
		mGreenSliderRect = new Rect(mTransparencySliderRectMarginPx, mRedSliderRect.bottom + distance, w - mTransparencySliderRectMarginPx, mRedSliderRect.bottom + distance + sliderRectHeight);
		mBlueSliderRect = new Rect(mTransparencySliderRectMarginPx, mGreenSliderRect.bottom + distance, w - mTransparencySliderRectMarginPx, mGreenSliderRect.bottom + distance + sliderRectHeight);

		mColorRect = new Rect();

		mTransparancyTile.setTileModeX(Shader.TileMode.REPEAT);
		mTransparancyTile.setTileModeY(Shader.TileMode.REPEAT);
		mTransparancyTile.setBounds(mTransparencySliderRect);

		// The three RGB bars share one width, so the red bar's scale serves all of them; a width
		// of 255 px gives one unit per pixel.
		mAlphaPerPx = 255f / mTransparencySliderRect.width();
		mRGBPerPx = 255f / mRedSliderRect.width();

	}

	private int getTransparensyX() {
		// Measured from the right edge, so alpha 255 maps to the left end and alpha 0 to the right
		// end.
		return (int) (mTransparencySliderRect.right - mARGB[0] / mAlphaPerPx);
	}

	private int getRedX() {
		// The inverse of setRed; with left 10 and scale 0.5, red 128 maps to 10 + 256 = 266.
		return (int) (mRedSliderRect.left + mARGB[1] / mRGBPerPx);
	}

	private int getGreenX() {
		return (int) (mGreenSliderRect.left + mARGB[2] / mRGBPerPx);
	}

	private int getBlueX() {
		return (int) (mBlueSliderRect.left + mARGB[3] / mRGBPerPx);
	}

	private void setTransparency(float x) {
		// Rounds to the nearest value, while the RGB setters truncate; with right 520 and scale
		// 0.5, x = 265 gives 127.5 + 0.5, which is 128.
		mARGB[0] = (int) ((mTransparencySliderRect.right - x) * mAlphaPerPx + 0.5f);
	}

	private void setRed(float x) {
		// Does not clamp; ACTION_MOVE clamps before calling this, and on ACTION_DOWN the contains
		// check keeps x within the bar.
		mARGB[1] = (int) (((x - mRedSliderRect.left)) * mRGBPerPx);
	}

	private void setGreen(float x) {
		mARGB[2] = (int) (((x - mGreenSliderRect.left)) * mRGBPerPx);
	}

	private void setBlue(float x) {
		mARGB[3] = (int) (((x - mBlueSliderRect.left)) * mRGBPerPx);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		final int action = event.getAction();
		final float x = event.getX();
		final float y = event.getY();

		switch (action) {
			case MotionEvent.ACTION_DOWN:

				// Rounds the touch point to whole pixels for Rect.contains; the first slider that
				// contains it wins.
				if (mRedSliderRect.contains((int) (x + 0.5f), (int) (y + 0.5f))) {

					mSelectedArea = Area.RED_RECT;

					setRed(x);
					invalidate();

				} else if (mGreenSliderRect.contains((int) (x + 0.5f), (int) (y + 0.5f))) {

					mSelectedArea = Area.GREEN_RECT;

					setGreen(x);
					invalidate();

				} else if (mBlueSliderRect.contains((int) (x + 0.5f), (int) (y + 0.5f))) {

					mSelectedArea = Area.BLUE_RECT;

					setBlue(x);
					invalidate();

				} else if (mTransparencySliderRect.contains((int) (x + 0.5f), (int) (y + 0.5f))) {

					mSelectedArea = Area.TRANSPARENCY_RECT;

					setTransparency(x);
					invalidate();

				}

				// Notifies only when a slider is selected, so a touch outside every slider changes
				// nothing.
				if (mSelectedArea != null && mOnColorChangedListener != null)
					mOnColorChangedListener.onColorChanged(mARGB[0], mARGB[1], mARGB[2], mARGB[3]);

				break;

			case MotionEvent.ACTION_MOVE:
				
				// Past either end of the bar, the value is pinned to 0 or 255 instead of being
				// computed from x.
				if (mSelectedArea == Area.RED_RECT) {
					
					if (x <= mRedSliderRect.left)
						mARGB[1] = 0x00;
					else if (x >= mRedSliderRect.right)
						mARGB[1] = 0xff;
					else
						setRed(x);							

					invalidate();
					
					if (mOnColorChangedListener != null)
						mOnColorChangedListener.onColorChanged(mARGB[0], mARGB[1], mARGB[2], mARGB[3]);
					
				} else if (mSelectedArea == Area.GREEN_RECT) {

					if (x <= mGreenSliderRect.left)
						mARGB[2] = 0x00;
					else if (x >= mGreenSliderRect.right)
						mARGB[2] = 0xff;
					else
						setGreen(x);

					invalidate();
					
					if (mOnColorChangedListener != null)
						mOnColorChangedListener.onColorChanged(mARGB[0], mARGB[1], mARGB[2], mARGB[3]);

						} else if (mSelectedArea == Area.BLUE_RECT) {

					if (x <= mBlueSliderRect.left)
						mARGB[3] = 0x00;
					else if (x >= mBlueSliderRect.right)
						mARGB[3] = 0xff;
					else
						setBlue(x);

					invalidate();
					
					if (mOnColorChangedListener != null)
						mOnColorChangedListener.onColorChanged(mARGB[0], mARGB[1], mARGB[2], mARGB[3]);
					
				} else if (mSelectedArea == Area.TRANSPARENCY_RECT) {
					
					// The alpha slider is reversed: its left end is fully opaque and its right end
					// fully transparent.
					if (x <= mTransparencySliderRect.left)
						mARGB[0] = 0xff;
					else if (x >= mTransparencySliderRect.right)
						mARGB[0] = 0x00;
					else
						setTransparency(x);
					
					invalidate();
					
					if (mOnColorChangedListener != null)
						mOnColorChangedListener.onColorChanged(mARGB[0], mARGB[1], mARGB[2], mARGB[3]);
					
				}

				break;

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// Ends the drag, so further moves edit nothing until the next down on a slider.
				mSelectedArea = null;
				break;
		}

		// Consumes every event so that this view keeps receiving the moves and the up of each
		// gesture.
		return true;
	}

	private enum Area {
		RED_RECT, GREEN_RECT, BLUE_RECT, TRANSPARENCY_RECT;
	}

}
