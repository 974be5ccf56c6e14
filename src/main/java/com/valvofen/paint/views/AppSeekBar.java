/*
 * Draws a horizontal slider for an integer between a minimum and a maximum, and turns touches into
 * values snapped to whole steps. onSizeChanged measures the usable track length in pixels. onDraw
 * and onTouchEvent both use that length and the same side insets to convert between progress and
 * an x position. setProgress is the single entry point for the value: it clamps the value, stores
 * it, notifies the listener only when the value changes, and schedules a redraw. mSelected is set
 * on press and cleared on release or cancel, and while it is true the thumb is drawn enlarged.
 */
package com.valvofen.paint.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valvofen.paint.utils.Utils;
import com.ralrevex.fingerpaintfree.R;

/**
 * SeekBar component that allows to choose an integer number from min to max
 */
public class AppSeekBar extends View {

    private Drawable mThumb;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private int mMinProgress = 0;
	private int mMaxProgress = 1;
	private int mProgress = 0;
	/**
	 * Usable track length in pixels, recomputed in onSizeChanged; it stays 1 until the first size
	 * change.
	 */
	private float mMaxProgressPx = 1;
	private int mProgressBarColor = 0xff3c6796;
	private boolean mSelected = false;
	private RectF mRect = new RectF();
	private SeekBarListener mSeekBarListener;
	private Matrix mMatrix = new Matrix();
	/**
	 * Gap between each view edge and the end of the bar; init sets it to 15dp.
	 */
	private int mProgressBarHorizontalMargin;

	public interface SeekBarListener{
		public void onProgressChanged(int progress);
	}
	
	public AppSeekBar(Context context) {
		super(context);
		init();
	}

	public AppSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AppSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	@SuppressLint("NewApi")
	public AppSeekBar(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	private void init() {
	    mThumb = getResources().getDrawable(R.drawable.seekbar_thumb);
	    
		mPaint.setStyle(Paint.Style.FILL);
		mProgressBarHorizontalMargin = Utils.dpToPixels(15.0f, getContext());
		
		// The maximum is set before the progress because, with the default maximum of 1, a
		// progress of 10 would be clamped to 1.
		setMaxProgress(100);
		setProgress(10);
	}
	
	/**
	 * Neither range setter re-clamps the stored progress or redraws; onDraw clamps only the drawn
	 * fraction to 0..1.
	 */
	public void setMinProgress(int minProgress){
		mMinProgress = minProgress;
	}

	public void setMaxProgress(int maxProgress){
		mMaxProgress = maxProgress;
	}
	
	/**
	 * Setting the same value twice notifies the listener once, but the view is invalidated both
	 * times.
	 */
	public void setProgress(int progress){
		progress = normalizeProgress(progress);
		int oldProgress = mProgress;
		mProgress = progress;
		if (mSeekBarListener != null && oldProgress != mProgress){
			mSeekBarListener.onProgressChanged(mProgress);
		}
		invalidate();
	}
	
	public void setProgressBarColor(int color){
		mProgressBarColor = color;
	}
	
	/**
	 * A new listener is called at once with the current value, even when that value has not
	 * changed.
	 */
	public void setSeekBarListener(SeekBarListener listener){
		mSeekBarListener = listener;
		if (mSeekBarListener != null){
			mSeekBarListener.onProgressChanged(mProgress);
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// For example, a 300px-wide view at density 1 gives 300 - 30 - 16 = 254px.
		mMaxProgressPx = getWidth() - mProgressBarHorizontalMargin * 2 - Utils.dpToPixelsF(16, getContext()); //8 dp margin from each side
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// For example, with range 0..100, progress 10 and a 254px track: 15 + 8 + 254 * 0.1 =
		// 48.4.
		float progressX = mProgressBarHorizontalMargin + Utils.dpToPixelsF(8, getContext()) //8 dp margin from each side
						  + mMaxProgressPx * Math.min(Math.max((float)(mProgress - mMinProgress) / (mMaxProgress - mMinProgress), 0), 1);
		
		float progressY = getHeight() / 2.0f;
		
		float stroke = Utils.dpToPixels(1.0f, getContext());
		float cornerRadius = Utils.dpToPixelsF(0.5f, getContext());
		
		// draw background progress
		mPaint.setColor(0xffe2e2e2);
		// The thin gray line runs from the thumb to the right margin and marks the unfilled part
		// of the track.
		mRect.set(progressX, progressY - stroke / 2.0f, getWidth() - mProgressBarHorizontalMargin, progressY + stroke / 2.0f);
		canvas.drawRoundRect(mRect, cornerRadius, cornerRadius, mPaint);
		
		cornerRadius = Utils.dpToPixelsF(1.0f, getContext());
		stroke = Utils.dpToPixels(3.0f, getContext());
		// draw completed progress
		mRect.set(mProgressBarHorizontalMargin, progressY - stroke / 2.0f, progressX, progressY + stroke / 2.0f);
		mPaint.setColor(mProgressBarColor);
		canvas.drawRoundRect(mRect, cornerRadius, cornerRadius, mPaint);
		
		int saveCount = 0;
		
		//draw thumb
		if (mSelected){
			// While the thumb is pressed, the canvas is scaled 1.15x around the thumb centre. The
			// save and restore keep this scale limited to the thumb.
			mMatrix.reset();
			mMatrix.setScale(1.15f, 1.15f, progressX, progressY);
			saveCount = canvas.save();
			canvas.concat(mMatrix);
		}
		
		// Adding 0.5 before the int cast rounds the position to the nearest pixel for positive
		// coordinates.
		int thumbX = (int)(progressX - mThumb.getIntrinsicWidth() / 2.0f + 0.5f);
		int thumbY = (int)(progressY - mThumb.getIntrinsicHeight() / 2.0f + 0.5f);
		
		//draw background for thumb
		mThumb.setBounds(thumbX, thumbY, thumbX + mThumb.getIntrinsicWidth(), thumbY + mThumb.getIntrinsicHeight());
		// mPaint still holds mProgressBarColor from the filled bar, so this 5dp disc is drawn in
		// the bar color.
		canvas.drawCircle(mThumb.getBounds().exactCenterX(), mThumb.getBounds().exactCenterY(), Utils.dpToPixelsF(5.0f, getContext()), mPaint);
		
		//draw thumb
		mThumb.draw(canvas);
		
		if (mSelected){
			canvas.restoreToCount(saveCount);
		}
	}

	/**
	 * If the minimum exceeds the maximum, Math.min makes the result equal to the maximum.
	 */
	private int normalizeProgress(int progress) {
		progress = Math.min(Math.max(mMinProgress, progress), mMaxProgress);
		return progress;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float leftBound = mProgressBarHorizontalMargin + Utils.dpToPixelsF(8, getContext());// 8dp horizontalMargin from each side
		// The touch x is clamped into the track, from leftBound to the width minus leftBound.
		float eventX = Math.min(Math.max(leftBound, event.getX()), getWidth() - leftBound);
		// Pixels per step; for example, 254px over the range 0..100 gives 2.54px.
		float progressDiscretificationPx = mMaxProgressPx / (mMaxProgress - mMinProgress);
		eventX -= leftBound; //0 = eventX in the left of progress bar
		// Snaps to the nearest step. For example, a touch at x 50 gives 27px after subtracting
		// leftBound 23; 27 / 2.54 = 10.63, which rounds to 11 steps, or 27.94px.
		float eventXProgressDiscrete = (int)(eventX / progressDiscretificationPx + 0.5f) * progressDiscretificationPx;
		float eventXProgress = eventXProgressDiscrete / mMaxProgressPx;
		int discrete = (int) (eventXProgress * (mMaxProgress - mMinProgress) + 0.5f);
		// Runs for every action, including UP, so the release position sets the final value.
		setProgress(mMinProgress + discrete);
		
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			// Stops parent views from taking over the rest of the drag gesture.
			getParent().requestDisallowInterceptTouchEvent(true);
			
			mSelected = true;
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			mSelected = false;
			break;
		}
		return true;
	}
}
