/*
 * Square thumbnail image view that darkens itself with a radial-gradient overlay while pressed and
 * fades the overlay out over ANIMATION_DURATION after release. The view is its own touch listener.
 * A press sets mTouchDown and redraws at full overlay alpha. A release or cancel starts
 * mTouchCancelAnimation, whose transformation and listener bring mPaint's alpha down to 0, and
 * onDraw paints the overlay whenever that alpha is above 0. setImageDrawable tells
 * RecyclingBitmapDrawable instances when they start or stop being displayed, and detaching from
 * the window clears the drawable so the last one is marked as no longer shown.
 */
package com.valvofen.paint.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.valvofen.paint.gridviewutils.RecyclingBitmapDrawable;
import com.valvofen.paint.utils.Utils;

public class GridImageView extends ImageView implements View.OnTouchListener {
    /**
     * Overlay alpha while pressed: 255*0.44 truncates to 112, which fits in a signed byte.
     */
    private static final byte MAX_ALPHA = (byte)(255*0.44f);
    private static final long ANIMATION_DURATION = 400; //ms
    private Paint mPaint;
    private RectF mBounds;
    private boolean mTouchDown = false;
    /**
     * Fades the overlay linearly: at interpolatedTime 0.5 the alpha is 112*0.5 = 56, and each step
     * invalidates so onDraw repaints with the new alpha.
     */
    private Animation mTouchCancelAnimation = new Animation() {
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            mPaint.setAlpha((int)(MAX_ALPHA*(1-interpolatedTime)));
            invalidate();
        }
    };
    /**
     * Brackets the fade by starting at MAX_ALPHA and forcing 0 at the end, so the overlay is gone
     * even if the last transformation step did not land exactly on 1.
     */
    private Animation.AnimationListener mTouchCancelAnimationListener = new Animation.AnimationListener() {
        @Override
		public void onAnimationStart(Animation animation) {
			mPaint.setAlpha(MAX_ALPHA);
		}
		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}
		@Override
		public void onAnimationEnd(Animation animation) {
			mPaint.setAlpha(0);
			invalidate();
		}
	};

    public GridImageView(Context context) {
        super(context);
        init();
    }

    public GridImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
		init();
    }

    public GridImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
		init();
    }
    
    @SuppressLint("NewApi")
	public GridImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	/**
	 * Shared by every constructor. The paint color is fully transparent, and the visible shading
	 * comes from the shader set in onSizeChanged, scaled by the paint alpha, so nothing shows
	 * until a touch raises the alpha.
	 */
	void init(){
    	mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBounds = new RectF();
        mTouchCancelAnimation.setAnimationListener(mTouchCancelAnimationListener);
        mTouchCancelAnimation.setDuration(ANIMATION_DURATION);
        setOnTouchListener(this);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0x00000000);
        mPaint.setStrokeWidth(Utils.dpToPixels(1, getContext()));
    }

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// While pressed, the alpha is pinned to MAX_ALPHA so that a fade still running when a new
		// press arrives cannot leave it lower. Otherwise the overlay is drawn only until the fade
		// reaches 0.
		if(mTouchDown){
			mPaint.setAlpha(MAX_ALPHA);
			canvas.drawRect(mBounds, mPaint);
		}else{
			if(mPaint.getAlpha()>0)
				canvas.drawRect(mBounds, mPaint);
		}
	}
	
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Left and top stay 0, so mBounds covers the whole view; onTouch also uses it to decide
		// whether a release lands inside the cell.
		mBounds.right = w;
		mBounds.bottom = h;
		
		float cx = w/2f;
		float cy = h/2f;
		// The radius reaches the corners: for a 200x200 view, cx = cy = 100 and the radius is
		// about 141.4, so the gradient runs from the lighter centre to the darker corners.
		float radius = (float) Math.sqrt(Math.pow(cx, 2) + Math.pow(cy,2));
		RadialGradient radialGradient = new RadialGradient(cx, cy, radius, 0x60000000, 0xaa000000, Shader.TileMode.MIRROR);
		mPaint.setShader(radialGradient);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
	};
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The height is taken from the measured width, which makes every cell square.
		int w = getMeasuredWidth();
		int h = getMeasuredWidth();
		setMeasuredDimension(w, h);
	}
	
	
    @Override
    protected void onDetachedFromWindow() {
    	// Clearing the drawable here marks the current RecyclingBitmapDrawable as not displayed
    	// before the view leaves the window; resetting the alpha drops any overlay still visible.
    	mPaint.setAlpha(0);
    	setImageDrawable(null);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
    
    /**
     * @return The {@link android.graphics.Bitmap} currently represented by
     *         this view, or null if the drawable is not a BitmapDrawable.
     */
    public Bitmap getThumbnail() {
        final Drawable d = getDrawable();
        if (d != null && d instanceof BitmapDrawable) {
            return ((BitmapDrawable)d).getBitmap();
        }

        return null;
    }
    
    /**
     * Sets the drawable and updates the displayed state of the previous
     * and the new drawable.
     */
    @Override
    public void setImageDrawable(final Drawable drawable) {
        // May be null
        final Drawable previousDrawable = getDrawable();
        // The previous drawable is read before this call replaces it, so both the outgoing and the
        // incoming drawable can be notified afterwards.
        super.setImageDrawable(drawable);

        // Mark the previous drawable so it can be recycled, if required
        notifyDrawable(previousDrawable, false);
        // Mark current drawable so it won't be recycled
        notifyDrawable(drawable, true);
    }
    
    /**
     * Notifies the drawable that it's displayed state has changed.
     */
    private static void notifyDrawable(Drawable drawable, final boolean isDisplayed) {
        // instanceof is false for null, so a null drawable is ignored.
        if (drawable instanceof RecyclingBitmapDrawable) {
            // The drawable is a RecyclingBitmapDrawable, so notify it
            ((RecyclingBitmapDrawable) drawable).setIsDisplayed(isDisplayed);
        }
    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
			// Every event is consumed by returning true. ACTION_DOWN clears any running fade so
			// the full overlay shows immediately.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mTouchDown = true;
				clearAnimation();
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				mTouchDown = false;
				startAnimation(mTouchCancelAnimation);
				
				// CANCEL and OUTSIDE only fade the overlay. A click fires only on ACTION_UP inside
				// mBounds, so sliding off the cell before lifting does not click.
				if(event.getAction() != MotionEvent.ACTION_UP){
					break;
				}
				
				if(mBounds.contains(event.getX(), event.getY())){
					v.performClick();
                }
				break;
			}
		return true;
	}
}
