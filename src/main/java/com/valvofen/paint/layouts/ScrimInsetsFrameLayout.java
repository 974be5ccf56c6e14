package com.valvofen.paint.layouts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.ralrevex.fingerpaintfree.R;

/**
 * FrameLayout of the navigation drawer. The system-bar insets it receives become its padding
 * (unless the attribute turns this off), and the inset foreground is drawn over them.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable mInsetForeground;
    private boolean mApplyInsetAsPadding;
    private Rect mInsets;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsView, 0, 0);
        mInsetForeground = a.getDrawable(R.styleable.ScrimInsetsView_insetForeground);
        mApplyInsetAsPadding = a.getBoolean(R.styleable.ScrimInsetsView_applyInsetAsPadding, true);
        a.recycle();
        // ViewGroups skip draw() otherwise.
        setWillNotDraw(mInsetForeground == null);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        mInsets = new Rect(insets);
        if (mApplyInsetAsPadding) {
            setPadding(insets.left, insets.top, insets.right, insets.bottom);
        }
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (mInsets != null && mInsetForeground != null) {
            final int width = getWidth();
            final int height = getHeight();
            // Top, bottom, left and right strips; the side strips fill the height between the
            // top and bottom ones.
            drawForeground(canvas, 0, 0, width, mInsets.top);
            drawForeground(canvas, 0, height - mInsets.bottom, width, height);
            drawForeground(canvas, 0, mInsets.top, mInsets.left, height - mInsets.bottom);
            drawForeground(canvas, width - mInsets.right, mInsets.top, width, height - mInsets.bottom);
        }
    }

    private void drawForeground(Canvas canvas, int left, int top, int right, int bottom) {
        mInsetForeground.setBounds(left, top, right, bottom);
        mInsetForeground.draw(canvas);
    }
}
