/*
 * Color picker with three touch areas laid out left to right: a vertical hue bar, a
 * saturation/value square and a vertical alpha bar. onSizeChanged computes the draw rectangles,
 * their slightly larger frame rectangles, the shaders and the per-pixel scale factors. The getters
 * turn the current mHSV and mAlpha into marker positions for onDraw, and the setters turn touch
 * coordinates back into those values. onTouchEvent picks an area on ACTION_DOWN, follows it
 * through ACTION_MOVE with clamping at the edges, and releases it on UP or CANCEL; each change
 * rebuilds mColor and notifies the listener.
 */
package com.valvofen.paint.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valvofen.paint.utils.Utils;
import com.ralrevex.fingerpaintfree.R;

@SuppressLint("ClickableViewAccessibility")
public class HSVView extends View {
    /**
     * Seven stops spread evenly down the hue bar. The first and last are both red, so hue 0 at the
     * top and hue 359 at the bottom show the same color.
     */
    private static final int[] HUE_GRADIENT_COLORS = {0xffff0000, 0xffffff00, 0xff00ff00, 0xff00ffff,
            0xff0000ff, 0xffff00ff, 0xffff0000};

   /**
    * Receives alpha 0–255 and the view's own mHSV array rather than a copy, so the array's
    * contents change on the next update.
    */
   public interface OnColorChangedListener {
        void onColorChanged(int alpha, float[] hsv);
    }

    /**
     * Records which control the current gesture started in. It stays fixed for the whole gesture,
     * so dragging out of a control keeps adjusting that control.
     */
    private enum Area {
        SV_RECT, HUE_RECT, TRANSPARENCY_RECT
    }

    private Paint mPaint;
    private Bitmap mSVPointer;
    private Bitmap mSlider;
    private BitmapDrawable mTransparancyTile;
    private NinePatchDrawable mTopLayer;
    /**
     * Value units per pixel for each control; they are set in onSizeChanged and stay 0 until then.
     */
    private float mHuePerPx = 0;
    private float mSaturationPerPx = 0;
    private float mValuePerPx = 0;
    private float mTransparensyPerPx = 0;
    /**
     * Base fill color for the SV square. Only the hue entry is ever changed, so it holds the pure
     * hue at full saturation and full value.
     */
    private float[] mSVRectColor = new float[]{1, 1, 1};
    private float[] mHSV = new float[]{0, 0, 0};
    private OnColorChangedListener mOnColorChangedListener;
    private Area mSelectedArea;
    private int mAlpha = 0xff;
    private int mColor = 0xff000000;
    private Rect mSVDrawRect = new Rect();
    private Rect mHueDrawRect = new Rect();
    private Rect mTransparencyDrawRect = new Rect();
    private Rect mSVRect = new Rect();
    private Rect mHueRect = new Rect();
    private Rect mTransparencyRect = new Rect();
    private ComposeShader mSVShader;
    private Shader mHueShader;

    private float mPointrCircleRadius;

    @SuppressLint("NewApi")
    public HSVView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (Utils.hasHoneycomb()) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // Radius of the filled circle drawn beneath the SV pointer bitmap.
        mPointrCircleRadius = Utils.dpToPixels(8, context);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);
        mTopLayer = (NinePatchDrawable) getResources().getDrawable(
                R.drawable.stroke_view_overlay);
        mTransparancyTile = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                getResources(), R.drawable.tile));
        mTransparancyTile.setTileModeX(Shader.TileMode.REPEAT);
        mTransparancyTile.setTileModeY(Shader.TileMode.REPEAT);

        mSlider = BitmapFactory.decodeResource(getResources(), R.drawable.slider);
        mSVPointer = BitmapFactory.decodeResource(getResources(), R.drawable.sv_pointer);
    }

    /**
     * Builds a white-to-transparent gradient running left to right, with a black gradient running
     * bottom to top composed over it. Drawn above the solid hue fill, this gives white at the left
     * edge (saturation 0), the pure hue at the right edge and black along the bottom (value 0).
     */
    private ComposeShader createComposeShader(Rect shaderRect) {
        ComposeShader composeShader = new ComposeShader(new LinearGradient(shaderRect.left,
                shaderRect.centerY(), shaderRect.right, shaderRect.centerY(), 0xffffffff, 0x00000000,
                Shader.TileMode.CLAMP), new LinearGradient(shaderRect.centerX(), shaderRect.bottom,
                shaderRect.centerX(), shaderRect.top, 0xff000000, 0x00000000, Shader.TileMode.CLAMP),
                PorterDuff.Mode.SRC_OVER);
        return composeShader;
    }

    private Shader createHueShader(Rect shaderRect) {
        // Both x coordinates are 0, so the gradient is purely vertical and only the y position
        // matters.
        return new LinearGradient(0f, shaderRect.top, 0f, shaderRect.bottom, HUE_GRADIENT_COLORS,
                null, Shader.TileMode.CLAMP);
    }

    private Shader createTransparencyShader(int mainColor, Rect shaderRect) {
        // Fades from the opaque current color at the top to transparent at the bottom, matching
        // getTransparencyY, which places alpha 255 at the top.
        return new LinearGradient(0f, shaderRect.top, 0f, shaderRect.bottom, mainColor, 0x00000000,
                Shader.TileMode.CLAMP);
    }

    public int getColor() {
        return mColor;
    }

    /**
     * With notify set to false, the color changes without calling the listener back. mAlpha and
     * mHSV are derived from the int, and the markers move on the next draw.
     */
    public void setColor(boolean notify, int color) {
        mColor = color;
        mAlpha = Color.alpha(color);
        Color.colorToHSV(color, mHSV);
        invalidate();

        if (mOnColorChangedListener != null && notify) {
            mOnColorChangedListener.onColorChanged(mAlpha, mHSV);
        }
    }
    
    public void setOnColorChangedListener(OnColorChangedListener onColorChangedListener) {
        mOnColorChangedListener = onColorChangedListener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // At a density where 1 dp equals 1 px, a 300x200 view gives a hue bar at x 15..43, an SV
        // square at x 58..242 and an alpha bar at x 257..285, all spanning y 15..185.
        int padding = Utils.dpToPixels(15, getContext());
        int hueSliderWidth = Utils.dpToPixels(28, getContext());
        int strokeWidth = Utils.dpToPixels(2, getContext());
        int height = h - padding;
        int width = w - padding;
        mTransparencyDrawRect.right = width;
        mTransparencyDrawRect.top = padding;
        mTransparencyDrawRect.left = width - hueSliderWidth;
        mTransparencyDrawRect.bottom = height;
        mTransparencyRect.set(mTransparencyDrawRect);
        // A negative inset grows the frame by strokeWidth on each side, so the nine-patch overlay
        // borders the draw area instead of covering it.
        mTransparencyRect.inset(-strokeWidth, -strokeWidth);
        mTransparancyTile.setBounds(mTransparencyDrawRect);

        mHueDrawRect.set(padding, padding, padding + hueSliderWidth, height);
        mHueRect.set(mHueDrawRect);
        mHueRect.inset(-strokeWidth, -strokeWidth);
        mSVDrawRect.left = mHueDrawRect.right + padding;
        mSVDrawRect.top = padding;
        mSVDrawRect.bottom = height;
        mSVDrawRect.right = mTransparencyDrawRect.left - padding;
        mSVRect.set(mSVDrawRect);
        mSVRect.inset(-strokeWidth, -strokeWidth);

        mSVShader = createComposeShader(mSVDrawRect);
        mHueShader = createHueShader(mHueDrawRect);
        mSaturationPerPx = 1f / mSVDrawRect.width();
        mValuePerPx = 1f / mSVDrawRect.height();
        // A 300 px tall hue bar gives 359/300 ≈ 1.197 degrees per pixel, so a touch 150 px below
        // the top maps to a hue of about 179.5. The alpha bar uses 255 per height, and the SV
        // square uses 1 per width and 1 per height.
        mHuePerPx = 359f / mHueDrawRect.height();
        mTransparensyPerPx = 255f / mTransparencyDrawRect.height();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The SV square is painted twice: first a plain fill in the pure current hue, then the
        // white/black compose shader on top of it.
        mPaint.setShader(null);
        mSVRectColor[0] = mHSV[0];
        mPaint.setColor(Color.HSVToColor(mSVRectColor));
        canvas.drawRect(mSVDrawRect, mPaint);
        mPaint.setShader(mSVShader);
        canvas.drawRect(mSVDrawRect, mPaint);

        mPaint.setShader(mHueShader);
        canvas.drawRect(mHueDrawRect, mPaint);

        mTopLayer.setBounds(mSVRect);
        mTopLayer.draw(canvas);
        mTopLayer.setBounds(mHueRect);
        mTopLayer.draw(canvas);

        // The checkerboard tile is drawn first so it shows through the transparent lower part of
        // the alpha gradient.
        mTransparancyTile.setBounds(mTransparencyDrawRect);
        mTransparancyTile.draw(canvas);
        // This shader is rebuilt on every draw because it depends on the current color.
        mPaint.setShader(createTransparencyShader(Color.HSVToColor(mHSV), mTransparencyDrawRect));
        canvas.drawRect(mTransparencyDrawRect, mPaint);

        // The shader is cleared so the pointer circle below is filled with a plain color rather
        // than a gradient.
        mPaint.setShader(null);
        mTopLayer.setBounds(mTransparencyRect);
        mTopLayer.draw(canvas);

        // Each slider bitmap is centred horizontally on its bar and vertically on the current
        // value's position.
        canvas.drawBitmap(mSlider, mTransparencyRect.exactCenterX() - mSlider.getWidth() / 2f,
                getTransparencyY() - mSlider.getHeight() / 2f, null);
        canvas.drawBitmap(mSlider, mHueRect.exactCenterX() - mSlider.getWidth() / 2f, getHueY()
                - mSlider.getHeight() / 2f, null);

        // The circle uses the current color at full opacity, so the pointer shows hue, saturation
        // and value without the chosen alpha.
        mPaint.setColor(Color.HSVToColor(mHSV));
        mPaint.setAlpha(0xff);
        float x = getSaturationX();
        float y = getValueY();
        canvas.drawCircle(x, y, mPointrCircleRadius, mPaint);
        canvas.drawBitmap(mSVPointer, x - mSVPointer.getWidth() / 2f, y - mSVPointer.getHeight() / 2f,
                null);
    }

    /**
     * Inverse of setHue: hue 0 sits at the top and 359 at the bottom.
     */
    private float getHueY() {
        return mHueDrawRect.top + mHSV[0] / mHuePerPx;
    }

    private float getSaturationX() {
        return mSVDrawRect.left + mHSV[1] / mSaturationPerPx;
    }

    /**
     * Value rises upward, with 1 at the top and 0 at the bottom; getTransparencyY runs the same
     * way for alpha.
     */
    private float getValueY() {
        return mSVDrawRect.bottom - mHSV[2] / mValuePerPx;
    }

    private float getTransparencyY() {
        return mTransparencyDrawRect.bottom - mAlpha / mTransparensyPerPx;
    }

    private void setHue(float y) {
        // The setters do not clamp; onTouchEvent clamps out-of-range positions during ACTION_MOVE
        // before calling them.
        mHSV[0] = (y - mHueDrawRect.top) * mHuePerPx;
    }

    private void setSaturation(float x) {
        mHSV[1] = (x - mSVDrawRect.left) * mSaturationPerPx;
    }

    private void setValue(float y) {
        mHSV[2] = (mSVDrawRect.bottom - y) * mValuePerPx;
    }

    private void setTransparency(float y) {
        // Adding 0.5 rounds to the nearest value: on a 255 px bar, a point 100.3 px above the
        // bottom gives alpha 100, and one 100.6 px above gives 101.
        mAlpha = (int) ((mTransparencyDrawRect.bottom - y) * mTransparensyPerPx + 0.5f);
    }

    private void onColorChangedFromTouch() {
        // mColor combines alpha and HSV, so getColor matches the values passed to the listener.
        mColor = Color.HSVToColor(mAlpha, mHSV);
        if (mOnColorChangedListener != null) {
            mOnColorChangedListener.onColorChanged(mAlpha, mHSV);
        }
    }
    
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Rect.contains takes ints, so the coordinates are rounded to the nearest pixel. Areas
            // are tried in the order hue, SV, alpha, and a press outside all three changes
            // nothing.
            if (mHueDrawRect.contains((int) (x + 0.5f), (int) (y + 0.5f))) {
                mSelectedArea = Area.HUE_RECT;
                setHue(y);
                invalidate();
                onColorChangedFromTouch();
            } else if (mSVDrawRect.contains((int) (x + 0.5f), (int) (y + 0.5f))) {
                mSelectedArea = Area.SV_RECT;
                setSaturation(x);
                setValue(y);
                invalidate();
                onColorChangedFromTouch();
            } else if (mTransparencyDrawRect.contains((int) (x + 0.5f), (int) (y + 0.5f))) {
                mSelectedArea = Area.TRANSPARENCY_RECT;
                setTransparency(y);
                invalidate();
                onColorChangedFromTouch();
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (mSelectedArea == Area.HUE_RECT) {
                // Beyond an edge the value snaps to its limit instead of using the setter, which
                // would extrapolate: a finger 10 px above the hue bar would otherwise give a
                // negative hue.
                if (y <= mHueDrawRect.top) {
                    mHSV[0] = 0;
                } else if (y >= mHueDrawRect.bottom) {
                    mHSV[0] = 359;
                } else {
                    setHue(y);
                }

                invalidate();
                onColorChangedFromTouch();
            } else if (mSelectedArea == Area.SV_RECT) {
                if (x <= mSVDrawRect.left) {
                    mHSV[1] = 0;
                } else if (x >= mSVDrawRect.right) {
                    mHSV[1] = 1;
                } else {
                    setSaturation(x);
                }
                if (y <= mSVDrawRect.top) {
                    mHSV[2] = 1;
                } else if (y >= mSVDrawRect.bottom) {
                    mHSV[2] = 0;
                } else {
                    setValue(y);
                }

                invalidate();
                onColorChangedFromTouch();
            } else if (mSelectedArea == Area.TRANSPARENCY_RECT) {
                if (y <= mTransparencyDrawRect.top) {
                    mAlpha = 255;
                } else if (y >= mTransparencyDrawRect.bottom) {
                    mAlpha = 0;
                } else {
                    setTransparency(y);
                }

                invalidate();
                onColorChangedFromTouch();
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Ending the gesture clears the selection, so MOVE events without a new DOWN change
            // nothing.
            mSelectedArea = null;
        }
        return true;
	}
}
