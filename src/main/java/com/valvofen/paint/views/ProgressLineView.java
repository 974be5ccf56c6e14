/*
 * Draws an indeterminate progress strip by repeating a nine-patch segment across the view width.
 * The row slides right by one segment plus its gap every 400 ms, then wraps around. onDraw
 * invalidates the view each time, so drawing repeats for as long as the view keeps being drawn.
 * onSizeChanged sets the segment bounds and the width that the loop covers.
 */
package com.valvofen.paint.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.valvofen.paint.utils.DensityUtils;
import com.ralrevex.fingerpaintfree.R;

public class ProgressLineView extends View {

    private NinePatchDrawable lineDrawable;

    private final Rect bounds = new Rect();
    private int itemWidth, itemSpacing, viewWidth;

    public ProgressLineView(Context context) {
        super(context);
        setup();
    }

    public ProgressLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public ProgressLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    @SuppressLint("NewApi")
    public ProgressLineView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setup();
    }

    @SuppressLint("NewApi")
    private void setup() {
        // Segments are 96 dp wide with 16 dp gaps.
        itemWidth = DensityUtils.dpToPixelsInt(96, getContext());
        itemSpacing = DensityUtils.dpToPixelsInt(16, getContext());
        lineDrawable = (NinePatchDrawable) android.support.v4.content.ContextCompat.getDrawable(getContext(), R.drawable.line);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The phase comes from uptime: at 1000 ms, 1000 % 400 = 200 gives a fraction of 0.5.
        float fraction = (SystemClock.uptimeMillis() % 400) / 400f;
        final float step = itemWidth + itemSpacing;
        // Starts one step left of the edge so the segment entering from the left is partly
        // visible; in dp, a step of 112 at fraction 0.5 starts x at -56.
        float x = 0 + fraction * step - step;
        while (x < viewWidth) {
            int l = canvas.save();
            canvas.translate(x, 0);
            lineDrawable.draw(canvas);
            canvas.restoreToCount(l);

            x += step;
        }

        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Left and top stay 0; each segment is placed by translating the canvas instead.
        bounds.right = itemWidth;
        bounds.bottom = h;
        viewWidth = w;
        lineDrawable.setBounds(bounds);
    }
}
