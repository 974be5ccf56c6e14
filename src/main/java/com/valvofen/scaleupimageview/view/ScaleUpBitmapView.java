package com.valvofen.scaleupimageview.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.valvofen.scaleupimageview.other.AppMatrix;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

/**
 * 
 * A bitmap view which animates scaling a bitmap up from a start rect to the full view and back down.
 *
 */
public class ScaleUpBitmapView extends GestureHandlerProxy {

	private static final long DEFAULT_SCALE_ANIMATION_DURATION = 300L;
	public static final DecelerateInterpolator DECELERATE_INTERPOLATOR = new DecelerateInterpolator();
	public static final  AccelerateInterpolator ACCELERATE_INTERPOLATOR = new AccelerateInterpolator();
	public static final LinearInterpolator LINEAR_INTERPOLATOR = new LinearInterpolator();
	private static final RectF EMPTY_RECT = new RectF();

	private ValueAnimator mAnimator;
	
	private ScaleComputationHelper mComputationHelper = new ScaleComputationHelper();
	
    private ScaleAnimationListener mScaleAnimationListener;

	private boolean mScaleUpCalled = false;
	
	private ScaleUpBackground mScaleUpBackground = new ScaleUpBackground();
	
	private float mLastAnimatorFraction = 0.0F;
	private Interpolator mScaleUpInterpolator = DECELERATE_INTERPOLATOR;
	private Interpolator mScaleDownInterpolator = DECELERATE_INTERPOLATOR;
	private long mScaleAnimationDuration = DEFAULT_SCALE_ANIMATION_DURATION;
	
	public ScaleUpBitmapView(Context context) {
		super(context);
		init(context);
	}

	public ScaleUpBitmapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ScaleUpBitmapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN) 
	@Override
	protected void init(Context context) {
		super.init(context);
		
		// This is a static setting and affects every nineoldandroids animator in the process.
		ValueAnimator.setFrameDelay(16L); // 16ms = ~60fps
				
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			setBackground(mScaleUpBackground);
		} else {
			setBackgroundDrawable(mScaleUpBackground);
		}
	}
	
	/**
	 * Set interpolator for scale up animation
	 * @param interpolator
	 */
	public void setScaleUpAnimationInterpolator(Interpolator interpolator) {
		mScaleUpInterpolator = interpolator;
	}
	
	/**
	 * Set interpolator for scale down animation
	 * @param interpolator
	 */
	public void setScaleDownAnimationInterpolator(Interpolator interpolator) {
		mScaleDownInterpolator = interpolator;
	}
	
	/**
	 * Set duration of scale animation in ms
	 * @param durationMs
	 */
	public void setScaleAnimationDuration(long durationMs) {
		// Takes effect for the next animation started; a running one keeps its duration.
		mScaleAnimationDuration = durationMs;
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// touch events allowed only in finished state
		if (getState() == STATE_VIEW_MODE) {
			return super.onTouchEvent(event);
		} else {
			return false;
		}
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		update();
	}

	private void update() {
		int state = getState();
		// In STATE_NOT_STARTED no start rect or bitmap has been prepared, so nothing is recomputed.
		if (state != STATE_NOT_STARTED) {
			mComputationHelper.updateCachedValues(this);
			
			// recompute transition unless scale up has finished
			if (state != STATE_VIEW_MODE) {
				computeTransitionForAnimationFraction(mLastAnimatorFraction);
			}
			invalidate();
		}
	}
	
	/**
	 * Background alpha follows the fraction: 0 is transparent, 0.5 gives 127, 1 is opaque black.
	 */
	private void computeTransitionForAnimationFraction(float fraction) {
		mLastAnimatorFraction = fraction;
		mScaleUpBackground.setAlpha((int) (255 * fraction));
		mComputationHelper.computeTransition(this, fraction);
	}
	
	private void prepareScale(Bitmap bitmap, RectF startRect, RectF startRectPadding) {
		// EMPTY_RECT is shared, but it is only copied into the helper, never written.
		RectF rectPadding = (startRectPadding == null) ? EMPTY_RECT : startRectPadding;
		
		// set bitmap
		setBitmap(bitmap);
		
		// compute clip rect ratio
		float clipRectRatio = (startRect.width() / startRect.height());
		setBitmapClipRectRatio(clipRectRatio);
		
		// set start rect infos and initialize compute helper
		mComputationHelper.setStartRect(startRect);
		mComputationHelper.setStartRectPadding(rectPadding);
		mComputationHelper.updateCachedValues(this);
		
		// initialize mask rect drawn by the background: start rect minus padding
		RectF maskRect = mScaleUpBackground.getMaskRect();
		// Example: start (10,10,110,110) with padding 5 on every side gives a mask of
		// (15,15,105,105).
		maskRect.set(mComputationHelper.getStartRect()); // set to start rect
		RectF computedRectPadding = mComputationHelper.getStartRectPadding();
		maskRect.left += computedRectPadding.left;
		maskRect.top += computedRectPadding.top;
		maskRect.right -= computedRectPadding.right;
		maskRect.bottom -= computedRectPadding.bottom;
	}
	
	public void startScaleUp(Bitmap bitmap, RectF startRect, RectF startRectPadding) {
		if ((bitmap != null) && (startRect != null)) {
			prepareScale(bitmap, startRect, startRectPadding);
			
			internalStartScaleUp(0.0f);
			
			mScaleUpCalled = true;
		}
	}
	
	private void internalStartScaleUp(float startAnimationFraction) {
		// set fraction for start rect
		computeTransitionForAnimationFraction(startAnimationFraction);
		invalidate();
		
		setState(STATE_SCALE_UP_ANIM_RUNNING);

		// prepare time duration
		long animationDurationMs = (long) ((1.0f - startAnimationFraction) * mScaleAnimationDuration);
		
		// prepare animator
		startNewAnimator(animationDurationMs, mScaleUpInterpolator, mLastAnimatorFraction, 1);
	}
	
	public void startScaleDown() {
		if (mScaleUpCalled) {
			mComputationHelper.updateCachedValues(this);
			
			// Starting from the last fraction lets a scale down reverse an unfinished scale up.
			internalStartScaleDown(mLastAnimatorFraction);
		}
	}
	
	private void internalStartScaleDown(float startAnimationFraction) {
		// cancel fling and animatedZoom 
		cancelFling();
		cancelAnimatedZoom();		
		
		setState(STATE_SCALE_DOWN_ANIM_RUNNING);

		// prepare time duration
		long animationDurationMs = (long) (startAnimationFraction * mScaleAnimationDuration);
		
		// prepare animator
		startNewAnimator(animationDurationMs, mScaleDownInterpolator, startAnimationFraction, 0);
	}
	
	private void startNewAnimator(long animationDurationMs, Interpolator interpolator, float... floatValues) {
		clearAnimator(); // clear old

		mAnimator = ValueAnimator.ofFloat(floatValues); // create new
		
		mAnimator.addListener(mAnimatorListener);
		mAnimator.addUpdateListener(mUpdateListener);

		mAnimator.setDuration(animationDurationMs);
		mAnimator.setInterpolator(interpolator);
		
		mAnimator.start(); // start it
	}
	
	private void clearAnimator() {
		if (mAnimator != null) {
			// Listeners are removed before cancel() because cancel() also reports the animation as
			// ended. Without this, the old animator's end callback would switch the state to
			// STATE_VIEW_MODE or STATE_NOT_STARTED under the new animation.
			mAnimator.removeAllListeners();
			mAnimator.removeAllUpdateListeners();
			mAnimator.cancel();
		}
	}

	private ValueAnimator.AnimatorUpdateListener mUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
		@SuppressLint("NewApi")
		@Override
		public void onAnimationUpdate(ValueAnimator animation) {			
			computeTransitionForAnimationFraction((Float) animation.getAnimatedValue());
			invalidate();
		}
	};
	
	private Animator.AnimatorListener mAnimatorListener = new Animator.AnimatorListener() {
		@Override
		public void onAnimationStart(Animator animation) {
			setEfficientDrawingEnabled(true);
			
			int state = getState();
			if (state == STATE_SCALE_UP_ANIM_RUNNING) {
				// scale up starting - enable mask and bitmap clip rect
				
				mScaleUpBackground.setMaskRectEnabled(true);
				setBitmapClipRectEnabled(true);
				
				if (mScaleAnimationListener != null) {
					mScaleAnimationListener.onScaleUpStarted();
				}
			} else if(state == STATE_SCALE_DOWN_ANIM_RUNNING) {
				// scale down starting - enable mask and bitmap clip rect
				
				mScaleUpBackground.setMaskRectEnabled(true);
				setBitmapClipRectEnabled(true);
				
				if (mScaleAnimationListener != null) {
					mScaleAnimationListener.onScaleDownStarted();
				}
			}
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			setEfficientDrawingEnabled(false);
			
			int state = getState();
			if (state == STATE_SCALE_UP_ANIM_RUNNING) {
				// scale up ended - disable mask and bitmap clip rect

				mScaleUpBackground.setMaskRectEnabled(false);
				setBitmapClipRectEnabled(false);
				
				// The listener is notified while the state is still STATE_SCALE_UP_ANIM_RUNNING; the
				// finished state is set after it returns.
				if (mScaleAnimationListener != null) {
					mScaleAnimationListener.onScaleUpFinished();
				}
				
				if (getState() == STATE_SCALE_UP_ANIM_RUNNING) {
					setState(STATE_VIEW_MODE);
				}
				
				invalidate();
			} else if (state == STATE_SCALE_DOWN_ANIM_RUNNING) {
				// scale down ended - disable mask and bitmap clip rect

				mScaleUpBackground.setMaskRectEnabled(false);
				setBitmapClipRectEnabled(false);
				
				if (mScaleAnimationListener != null) {
					mScaleAnimationListener.onScaleDownFinished();
				}
				
				// Back in STATE_NOT_STARTED, touches, update() and changeBitmap() are inert until the
				// next scale up.
				setState(STATE_NOT_STARTED);
			}
		}

		@Override
		public void onAnimationCancel(Animator animation) {}

		@Override
		public void onAnimationRepeat(Animator animation) {}
	};
	
	public void setScaleAnimationListener(ScaleAnimationListener scaleAnimationListener) {
		mScaleAnimationListener = scaleAnimationListener;
	}
	
	/**
	 * 
	 * Replace the current bitmap with a new one. Only done when the view is not in the initialized state.
	 * @param bitmap - new bitmap
	 * @return old bitmap, or null if nothing was replaced
	 */
	public Bitmap changeBitmap(Bitmap bitmap) {
		Bitmap oldBitmap = null;
		
		// In STATE_NOT_STARTED the bitmap is not taken and null is returned.
		if (getState() != STATE_NOT_STARTED) {
			oldBitmap = mBitmap; // replace with new bitmap
			setBitmap(bitmap);

			update();			
		}
		
		return oldBitmap;
	}
	
	@Override
	public StateBundle getStateBundle() {
		StateBundle bundle = super.getStateBundle();
		// The fraction is saved so that a restored animation resumes from the same point.
		bundle.scaleAnimationFraction = mLastAnimatorFraction;
		bundle.startRect.set(mComputationHelper.getStartRect());
		bundle.startRectPadding.set(mComputationHelper.getStartRectPadding());
		
		return bundle;
	}
	
	public void restoreFromStateBundle(StateBundle bundle) {
		// An empty start rect cannot be restored, so the bundle is ignored.
		if ((bundle != null) && (bundle.startRect != null) && (!bundle.startRect.isEmpty())) {
			switch (bundle.state) {
				case STATE_SCALE_DOWN_ANIM_RUNNING:
					prepareScale(bundle.bitmap, bundle.startRect, bundle.startRectPadding);
					internalStartScaleDown(bundle.scaleAnimationFraction);
					break;
				case STATE_SCALE_UP_ANIM_RUNNING:
					mScaleUpCalled = true;
					prepareScale(bundle.bitmap, bundle.startRect, bundle.startRectPadding);
					internalStartScaleUp(bundle.scaleAnimationFraction);
					break;
				case STATE_VIEW_MODE:
					// simulate that scale up was performed in the past and the animation is finished
					mLastAnimatorFraction = 1.0f;
					mScaleUpCalled = true;
					
					prepareScale(bundle.bitmap, bundle.startRect, bundle.startRectPadding);
					
					setState(STATE_VIEW_MODE);
					updateDrawMatrix();
					checkBounds();
					
					// disable clip rect for the final state
					setBitmapClipRectEnabled(false);
					
					invalidate();
					break;
				default:
					break;
			}
		}
	}
	
	private static class ScaleComputationHelper {

		private RectF mBitmapBaseRect = new RectF();
		private RectF mFinishBitmapRect = new RectF();
		private RectF mStartBitmapRect = new RectF();
		private RectF mStartRect = new RectF();
		/**
		 * Kept in start-rect pixels; the adapted copy is recomputed whenever the cached values
		 * change.
		 */
		private RectF mStartRectPadding = new RectF(); // original non adapted (scale independent)
		private RectF mAdaptedStartRectPadding = new RectF(); // adapted to current scale
		
		private float mStartScale = 1.0f;
		private float mDeltaScale = 1.0f;
		
		private float mFinishTranslateX = 0.0f;
		private float mFinishTranslateY = 0.0f;
		private float mTranslateXOffset = 0.0f;
		private float mTranslateYOffset = 0.0f;
		
		private float mBitmapClipRectDeltaLeft = 0.0f;
		private float mBitmapClipRectDeltaTop = 0.0f;
		private float mBitmapClipRectDeltaRight = 0.0f;
		private float mBitmapClipRectDeltaBottom = 0.0f;
		
		public RectF getStartRect() {
			return mStartRect;
		}

		public void setStartRect(RectF startRect) {
			mStartRect.set(startRect);
		}

		public RectF getStartRectPadding() {
			return mStartRectPadding;
		}

		public void setStartRectPadding(RectF startRectPadding) {
			mStartRectPadding.set(startRectPadding);
		}

		public void updateCachedValues(ScaleUpBitmapView view) {
			// set base rect
			mBitmapBaseRect.set(view.getBitmapBaseRect());
			
			// set finish rect
			mFinishBitmapRect.set(mBitmapBaseRect);
			if (view.getState() == STATE_VIEW_MODE) {
				// apply the current support matrix
				view.getSupportMatrix().mapRect(mFinishBitmapRect);
			}
			
			//  compute final scale factor - relation between finish bitmap rect and base rect
			float finishScaleX = mFinishBitmapRect.width() / mBitmapBaseRect.width();
			// compute start scale
			mStartBitmapRect.set(AppMatrix.setRectToFitRectOutside(mBitmapBaseRect, mStartRect));
			// Scale of the bitmap when it sits on the start rect. With a base width of 400 and a
			// start bitmap width of 100 this is 0.25. With a finish scale of 1 the delta is 0.75,
			// so fraction 0.5 gives 0.625.
			mStartScale = mStartBitmapRect.width() / mBitmapBaseRect.width();
			
			// compute delta scale - relation between start and end
			mDeltaScale = (finishScaleX - mStartScale);
						
			RectF helperRect = view.getHelpRect();
			view.getBitmapStartClipRectPaddingInsideBounds(helperRect);
			
			// compute scale adapter
			float scaleAdapter = mStartScale * view.getMatrixValue(view.getBaseMatrix(), Matrix.MSCALE_X);
			mBitmapClipRectDeltaLeft = helperRect.left;
			mBitmapClipRectDeltaTop = helperRect.top;
			mBitmapClipRectDeltaRight = helperRect.right;
			mBitmapClipRectDeltaBottom = helperRect.bottom;
			mAdaptedStartRectPadding.set(mStartRectPadding.left / scaleAdapter, mStartRectPadding.top / scaleAdapter, mStartRectPadding.right / scaleAdapter, mStartRectPadding.bottom / scaleAdapter);

			mFinishTranslateX = mStartBitmapRect.left - mFinishBitmapRect.left;
			mFinishTranslateY = mStartBitmapRect.top - mFinishBitmapRect.top;
			mTranslateXOffset = mFinishBitmapRect.left - mBitmapBaseRect.left;
			mTranslateYOffset = mFinishBitmapRect.top - mBitmapBaseRect.top;
		}

		public void computeTransition(BaseBitmapView view, float fraction) {
			Matrix matrix = view.getSupportMatrix();
			float reverseFraction = (1.0f - fraction);
			// At fraction 0 the translation sums to startBitmapRect.left - baseRect.left, which
			// puts the bitmap on the start rect. At fraction 1 it is the finish offset alone.
			matrix.setTranslate(mTranslateXOffset + (mFinishTranslateX * reverseFraction), mTranslateYOffset + (mFinishTranslateY * reverseFraction));
            float scale = mStartScale + (mDeltaScale * fraction);
			// Scaling pivots on the base rect's top-left corner, so the translation above alone
			// decides where that corner lands.
			matrix.preScale(scale, scale, mBitmapBaseRect.left, mBitmapBaseRect.top);
			view.updateDrawMatrix();

			// compute transition for bitmap clip rect
			RectF startClipRect = view.getBitmapStartClipRect();
			// At fraction 0 the clip is the start clip rect inset by the adapted padding. At
			// fraction 1 it is widened by the cached deltas.
			view.setBitmapClipRect(startClipRect.left - (mBitmapClipRectDeltaLeft * fraction) + (mAdaptedStartRectPadding.left * reverseFraction),
                    startClipRect.top - (mBitmapClipRectDeltaTop * fraction) + (mAdaptedStartRectPadding.top * reverseFraction),
                    startClipRect.right + (mBitmapClipRectDeltaRight * fraction) - (mAdaptedStartRectPadding.right * reverseFraction),
                    startClipRect.bottom + (mBitmapClipRectDeltaBottom * fraction) - (mAdaptedStartRectPadding.bottom * reverseFraction));
		}
	}
	
	public static class ScaleUpBackground extends ColorDrawable {
		private RectF mMaskRect;
		private boolean mMaskRectEnabled;
		private Paint mPaint;

		public ScaleUpBackground() {
			super(Color.BLACK);
			
			// create some defaults
			mMaskRect = new RectF();
			mMaskRectEnabled = false;
			mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(Color.WHITE);
		}

		/**
		 * @param maskRectEnabled whether the mask rect is drawn
		 */
		public void setMaskRectEnabled(boolean maskRectEnabled) {
			this.mMaskRectEnabled = maskRectEnabled;
			invalidateSelf();
		}

		/**
		 * Copy the given rect into the mask rect
		 * @param maskRect
		 */
		public void setMaskRect(RectF maskRect) {
			this.mMaskRect.set(maskRect);
		}
		
		/**
		 * @return the mMaskRect
		 */
		public RectF getMaskRect() {
			return mMaskRect;
		}
		
		@Override
		public void draw(Canvas canvas) {
			// The white mask is drawn before the black color. As the color's alpha rises the mask
			// is covered, and at alpha 0 only the mask shows.
			if (mMaskRectEnabled) {
				canvas.drawRect(mMaskRect, mPaint);
			}
			
			super.draw(canvas);
		}
	}
	
	public interface ScaleAnimationListener {
		/**
		 * Called when scale up animation started
		 */
		void onScaleUpStarted();
		
		/**
		 * Called when scale down animation started
		 */
		void onScaleDownStarted();
		
		/**
		 * Called when scale up animation ended
		 */
		void onScaleUpFinished();
		
		/**
		 * Called when scale down animation ended
		 */
		void onScaleDownFinished();
	}
}
