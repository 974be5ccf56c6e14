/*
 * An indeterminate progress spinner made of a faint dark ring whose opacity pulses and a white arc
 * that rotates while its length grows and shrinks. Every value comes from SystemClock.uptimeMillis
 * on each draw, and onDraw invalidates itself, so it keeps animating for as long as it is drawn.
 * init gives it a fixed 72 dp square layout centred in a FrameLayout.
 */
package com.valvofen.paint.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.valvofen.paint.utils.Utils;

public class ProgressView extends View {

    private static final float TWO_PI = (float) (2f * Math.PI);
    private static final float SIX_PI = TWO_PI * 3f;
    /**
     * Period of one rotation and alpha cycle, in ms.
     */
    private static final long ROTATE_DURATION = 1700L;
    /**
     * Period for the three sweep cycles, in ms.
     */
    private static final long SCALE_DURATION = 2500L;

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mCenter = 0f;
    private float mCircleRadius = 0f;
    private RectF mArcRect = new RectF();

    public ProgressView(Context context) {
        super(context);
        init();
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @SuppressLint("NewApi")
    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @SuppressLint("NewApi")
    private void init() {
        int size = Utils.dpToPixels(72, getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        params.gravity = Gravity.CENTER;
        setLayoutParams(params);

        // 31 dp radius plus half the 4 dp stroke reaches 33 dp from the centre, inside the 36 dp
        // half-size of the 72 dp view.
        mCircleRadius = Utils.dpToPixelsF(31, getContext());

        if (Utils.hasHoneycomb()) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(Utils.dpToPixelsF(4, getContext()));
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Only the height is used, so the ring and arc are centred on the diagonal and the view is
        // expected to be square.
        mCenter = h / 2f;
        mArcRect.left = mCenter - mCircleRadius;
        mArcRect.top = mArcRect.left;
        mArcRect.right = mCenter + mCircleRadius;
        mArcRect.bottom = mArcRect.right;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Fraction of the current 1700 ms cycle, from 0 up to just under 1.
        float rotateProgress = (SystemClock.uptimeMillis() % ROTATE_DURATION) / (float) ROTATE_DURATION;
        float scaleProgress = (SystemClock.uptimeMillis() % SCALE_DURATION) / (float) SCALE_DURATION;

        // Sine moved into 0 to 1; example: a quarter of the way through the cycle gives sin(PI /
        // 2) = 1, so alphaProgress = 1.
        float alphaProgress = ((float) Math.sin(TWO_PI * rotateProgress) + 1f) / 2f;
        // SIX_PI gives three sweep cycles every 2500 ms, so the sweep ranges from 30 to 190
        // degrees.
        float sweepAngleProgress = ((float) Math.sin(SIX_PI * scaleProgress) + 1f) / 2f;

        float sweepAngle = 30f + 160f * sweepAngleProgress;

        canvas.drawColor(Color.TRANSPARENT);

        // Alpha goes from 4 to 20 and is shifted into the alpha byte with RGB left at zero, giving
        // a faint black ring; at alphaProgress 1 the colour is 20 << 24.
        mPaint.setColor((int) (4 + 16f * alphaProgress) << 24);
        canvas.drawCircle(mCenter, mCenter, mCircleRadius, mPaint);

        mPaint.setColor(0x60FFFFFF);
        // 1080 times the progress makes three full turns per 1700 ms; subtracting half the sweep
        // keeps the arc centred on the rotating angle.
        canvas.drawArc(mArcRect, 1080f * rotateProgress - sweepAngle / 2f, sweepAngle, false, mPaint);

        // Asking for another draw from inside onDraw keeps the animation running every frame.
        invalidate();
    }

}
