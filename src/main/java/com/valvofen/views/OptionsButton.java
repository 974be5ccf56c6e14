/*
 * Shows one of two bitmaps, index 0 for FILL and index 1 for STROKE, and can cross-fade between
 * them with an Animation. setStyle snaps to one bitmap and ends any transition; startTransition
 * draws both layers with complementary alphas that the animation updates each frame. Only setStyle
 * clears mTransitionInProgress, so after an animation ends its last alphas stay in use until the
 * next setStyle call.
 */
package com.valvofen.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.ralrevex.fingerpaintfree.R;

public class OptionsButton extends View {
    
    public static final int TRANSITION_DIRECTION_FORWARD = 0, TRANSITION_DIRECTION_BACKWARD = 1;
    
    public enum Style {
        FILL, STROKE
    };
    
    /**
     * Index 0 is shown for FILL and index 1 for STROKE; both are drawn, layer 1 on top, during a
     * transition.
     */
    private Bitmap[] mLayers;
    private Bitmap mCurrentLayer;
    private boolean mTransitionInProgress = false;
    private int mBottomBitmapAlpha = 255, mTopBitmapAlpha = 255;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Animation mAnimation;
    
    @SuppressLint("NewApi")
    public OptionsButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        mLayers = new Bitmap[] {
                BitmapFactory.decodeResource(context.getResources(), R.drawable.button_draw_options_focused),
                BitmapFactory.decodeResource(context.getResources(), R.drawable.button_draw_options) };
        mCurrentLayer = mLayers[0];
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mTransitionInProgress) {
            mPaint.setAlpha(mBottomBitmapAlpha);
            canvas.drawBitmap(mLayers[0], 0, 0, mPaint);
            mPaint.setAlpha(mTopBitmapAlpha);
            canvas.drawBitmap(mLayers[1], 0, 0, mPaint);
        } else {
            canvas.drawBitmap(mCurrentLayer, 0, 0, null);
        }
    }
    
    @SuppressLint("NewApi")
    public void setStyle(Style style) {
        // cancel is called only on API 8 and later, where Animation has it; clearAnimation below
        // detaches the animation either way.
        if (mAnimation != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            mAnimation.cancel();
            mAnimation = null;
        }
        // Clearing the flag and resetting both alphas makes onDraw show only the chosen bitmap at
        // full opacity.
        mTransitionInProgress = false;
        clearAnimation();
        if (style == Style.FILL) {
            mTopBitmapAlpha = 255;
            mBottomBitmapAlpha = 255;
            mCurrentLayer = mLayers[0];
        } else {
            mTopBitmapAlpha = 255;
            mBottomBitmapAlpha = 255;
            mCurrentLayer = mLayers[1];
        }
        invalidate();
    }
    
    @SuppressLint("NewApi")
    public void startTransition(final int direction, int duration) {
        mTransitionInProgress = true;
        if (mAnimation != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            mAnimation.cancel();
            mAnimation = null;
        }
        clearAnimation();
        
        // Forward fades layer 1 in over layer 0 and ends on layer 1; backward ends on layer 0. At
        // interpolatedTime 0.5, forward gives top 127 and bottom 128.
        mAnimation = new Animation() {
            
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (direction == TRANSITION_DIRECTION_FORWARD) {
                    mTopBitmapAlpha = (int) (255 * interpolatedTime);
                    mBottomBitmapAlpha = 255 - mTopBitmapAlpha;
                } else {
                    mBottomBitmapAlpha = (int) (255 * interpolatedTime);
                    mTopBitmapAlpha = 255 - mBottomBitmapAlpha;
                }
                // Each frame redraws so onDraw picks up the new alphas.
                invalidate();
            }
        };
        mAnimation.setDuration(duration);
        startAnimation(mAnimation);
    }
}
