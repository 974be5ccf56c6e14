/*
 * A LinearLayout that paints up to three overlays on top of its children after the normal draw.
 * The first is a strip over the top system inset, filled with the styled inset foreground
 * drawable. The second is a shadow bitmap stretched to the view's width, and the third is a white
 * circle that grows over a darkening scrim. Window insets arrive through onApplyWindowInsets or
 * fitSystemWindows, and both pass them to applyWindowInsets. The circle is centred near the
 * bottom-right corner and sized in onSizeChanged, grown by startCircleAnimation and cleared by
 * disableCircle, with a CircleAnimationListener told when the reveal starts and finishes.
 */
package com.valvofen.paint.layouts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import com.valvofen.paint.utils.Utils;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;
import com.ralrevex.fingerpaintfree.R;

public class AppLinearLayout extends LinearLayout {

    /**
     * Reused bounds for the inset strip: only right and bottom are ever written, so left and top
     * stay 0 and the strip always starts at the view's top-left corner.
     */
    private Rect mRect = new Rect();
    private int mTopInset = 0;
    private boolean mApplyInsetAsPadding = false;

    private boolean mShadowVisible = false;
    /**
     * Vertical shift applied to the shadow matrix after scaling.
     */
    private int mShadowTopOffset;
    private Bitmap mShadow;
    private Matrix mShadowMatrix = new Matrix();
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Circle state, written by onSizeChanged and the animator and read in draw.
     */
    private boolean mDrawCircle = false;
    private int mCircleBackgroundAlpha = 0;
    private float mCircleRadius = 0;
    private float mCircleCenterX = 0;
    private float mCircleCenterY = 0;
    /**
     * Distance from the circle centre to the view's top-left origin, so at full radius the circle
     * reaches that corner. For example, a centre of (500, 800) gives about 943.4.
     */
    private float mMaxRadius = 0;
    /**
     * Extra distance by which the circle centre is lifted above its default 52dp bottom margin.
     */
    private float mCircleMarginBottom = 0;

    private boolean mDrawInset = false;

    private OnInsetsCallback mOnInsetsCallback;
    private ValueAnimator mAnimator;
    private CircleAnimationListener mCircleAnimationListener;

    public AppLinearLayout(final Context context) {
        super(context);
        init(context, null, 0);
    }

    public AppLinearLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    @SuppressLint("NewApi")
    public AppLinearLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    @SuppressLint("NewApi")
    public AppLinearLayout(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr);
    }

    /**
     * All setup, including the shadow decode that updateShadowBounds depends on, runs only when
     * the TypedArray is non-null.
     */
    private void init(final Context context, final AttributeSet attrs, final int defStyle) {
        // Get the attributes for our ScrimInsetsView
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsView, defStyle, 0);

        if (a != null) {
            mInsetForeground = a.getDrawable(R.styleable.ScrimInsetsView_insetForeground);
            // Defaults to true when the attribute is absent, so insets become top padding unless a
            // layout turns this off.
            mApplyInsetAsPadding = a.getBoolean(R.styleable.ScrimInsetsView_applyInsetAsPadding, true);

            a.recycle();

            // Without this, a ViewGroup with no background can be drawn through dispatchDraw
            // alone, which skips the draw override that paints the overlays.
            setWillNotDraw(false);

            // Decoded once here. updateShadowBounds divides the view width by this bitmap's width.
            mShadow = BitmapFactory.decodeResource(getResources(), R.drawable.toolbar_shadow);

            // Fill paint used only for the reveal circle.
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.WHITE);
        }
    }

    private Drawable mInsetForeground;

    @Override
    @SuppressLint("NewApi")
    public WindowInsets onApplyWindowInsets(final WindowInsets insets) {
        if (insets.hasInsets()) {
            applyWindowInsets(new Rect(
                    insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom()
            ));
        }

        return insets;
    }

    @Override
    protected boolean fitSystemWindows(final Rect insets) {
        applyWindowInsets(insets);

        return super.fitSystemWindows(insets);
    }

    /**
     * The callback is told first, then the top inset is stored and a redraw is posted for the next
     * animation frame.
     */
    private void applyWindowInsets(final Rect insets) {
        if (mOnInsetsCallback != null) {
            mOnInsetsCallback.onInsetsChanged(insets);
        }

        if (mApplyInsetAsPadding) {
            // Replaces all four paddings, so any left, right or bottom padding is set to 0.
            setPadding(0, insets.top, 0, 0);
        }

        mTopInset = insets.top;

        setWillNotDraw(false);

        ViewCompat.postInvalidateOnAnimation(this);

        // mDrawInset is never cleared here, so a later zero inset leaves it on and the strip
        // shrinks to zero height.
        if (Utils.hasKitKat() && mTopInset > 0) {
            mDrawInset = true;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Overlays are painted after the children so they sit above them, in this order: strip,
        // shadow, then scrim and circle on top.
        super.draw(canvas);

        if (mDrawInset) {
            mRect.bottom = mTopInset;
            mRect.right = getWidth();

            mInsetForeground.setBounds(mRect);
            mInsetForeground.draw(canvas);
        }

        if (mShadowVisible) {
            canvas.drawBitmap(mShadow, mShadowMatrix, null);
        }

        if (mDrawCircle) {
            // Black scrim whose alpha follows the animation from 0 up to 100 out of 255.
            canvas.drawColor(Color.argb(mCircleBackgroundAlpha, 0, 0 ,0));
            canvas.drawCircle(mCircleCenterX, mCircleCenterY, mCircleRadius, mPaint);
        }
    }

    /**
     * Recomputes only the centre's Y from the current height. For example, with a height of 1000,
     * a 52dp margin of 156px and a margin of 40, Y becomes 804. mMaxRadius is not recalculated
     * until the next onSizeChanged.
     */
    public void setCircleCenterMarginBottom(float circleCenterMarginBottom) {
        mCircleMarginBottom = circleCenterMarginBottom;

        int defaultMargin = Utils.dpToPixels(52, getContext());

        mCircleCenterY = getHeight() - defaultMargin - mCircleMarginBottom;
    }

    /**
     * A running animator is ended first, which delivers its end callback for the old run before
     * onStartAnimation fires for the new one.
     */
    public void startCircleAnimation() {
        if (mAnimator != null) {
            mAnimator.end();
        }

        if (mCircleAnimationListener != null) {
            mCircleAnimationListener.onStartAnimation();
        }

        mDrawCircle = true;
        mCircleRadius = 0;

        // The animated fraction runs from 0 to 1 over 400 ms with deceleration. The update
        // listener turns it into a radius and an alpha.
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(400);
        mAnimator.setRepeatCount(0);
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.addUpdateListener(mUpdateListener);
        mAnimator.addListener(mAnimatorListener);
        mAnimator.start();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Requires mShadow to have been decoded in init.
        updateShadowBounds();

        int defaultMargin = Utils.dpToPixels(52, getContext());

        // For example, with w=1080, h=1920, 52dp=156px and a margin of 0, the centre is (924,
        // 1764) and mMaxRadius is about 1991.
        mCircleCenterX = w - defaultMargin;
        mCircleCenterY = h - defaultMargin - mCircleMarginBottom;
        mMaxRadius = (float)Math.sqrt(Math.pow(mCircleCenterX, 2) + Math.pow(mCircleCenterY, 2));
    }

    /**
     * Listeners are removed before cancel, so the cancelled run never reaches onFinishAnimation.
     */
    public void disableCircle() {
        if (mAnimator != null) {
            mAnimator.removeAllListeners();
            mAnimator.cancel();
            mAnimator = null;
        }

        mDrawCircle = false;
        mCircleRadius = 0;
        mCircleBackgroundAlpha = 0;
        invalidate();
    }

    /**
     * Stretches the bitmap horizontally to the view width and keeps its height, then shifts it
     * down. For example, a 10px bitmap in a 1080px view gets an x scale of 108.
     */
    private void updateShadowBounds() {
        mShadowMatrix.reset();
        mShadowMatrix.preScale((float) getWidth() / (float) mShadow.getWidth(), 1);
        mShadowMatrix.postTranslate(0, mShadowTopOffset);
    }

    public void setShadowTopOffset(int shadowTopOffset) {
        mShadowTopOffset = shadowTopOffset;

        updateShadowBounds();

        ViewCompat.postInvalidateOnAnimation(this);
    }

    public void setShadowVisible(boolean shadowVisible) {
        mShadowVisible = shadowVisible;

        ViewCompat.postInvalidateOnAnimation(this);
    }

    public void setOnInsetsCallback(OnInsetsCallback onInsetsCallback) {
        mOnInsetsCallback = onInsetsCallback;
    }

    public void setCircleAnimationListener(CircleAnimationListener circleAnimationListener) {
        mCircleAnimationListener = circleAnimationListener;
    }

    public interface OnInsetsCallback {

        void onInsetsChanged(Rect insets);

    }

    public interface CircleAnimationListener {

        void onStartAnimation();

        void onFinishAnimation();

    }

    /**
     * For example, a fraction of 0.5 gives half of mMaxRadius and a scrim alpha of 50.
     */
    private ValueAnimator.AnimatorUpdateListener mUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            Float value = (Float) animation.getAnimatedValue();
            mCircleRadius = mMaxRadius * value;
            mCircleBackgroundAlpha = (int)(100 * value);
            invalidate();
        }
    };

    /**
     * Only the end event is forwarded, to onFinishAnimation.
     */
    private Animator.AnimatorListener mAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (mCircleAnimationListener != null) {
                mCircleAnimationListener.onFinishAnimation();
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };
}
