/*
 * Draws an HSV color picker with a saturation/value square, a vertical hue strip, a horizontal
 * alpha strip and a swatch of the resulting color, and lets the user drag inside them to edit that
 * color. onSizeChanged lays out the four rectangles and the pixel-to-color scale factors, and both
 * onDraw and onTouchEvent use them, so the view has to be sized before it is drawn or touched. The
 * current color lives in mHSV and mAlpha, which setColor, the touch handler and the drawing code
 * all share. Each change, from setColor or from a touch, redraws the view and passes mAlpha and
 * the mHSV array itself to the registered listener.
 */
package com.valvofen.views;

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
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ralrevex.draw.DrawActivity;
import com.ralrevex.fingerpaintfree.R;

public class HSVView extends View {
    
    /**
     * The width in density pixels of the hue selection rectangle.
     */
    private static final int HUE_SLIDER_RECT_WIDTH_DP = 60;
    
    /**
     * The height in density pixels of the transparency selection rectangle.
     */
    private static final int TRANSPARENCY_SLIDER_RECT_HEIGHT_DP = 60;
    
    /**
     * The margin in density pixels around the rectangles.
     */
    private static final int SV_RECT_MARGIN_LEFT_DP = 15, SV_RECT_MARGIN_TOP_DP = 15;
    
    /**
     * The radius in density pixels of the color pointer.
     */
    private static final int POINTER_COLOR_CIRCLE_RADIUS_DP = 8;
    
    /**
     * The colors for the hue slider gradient.
     */
    private static final int[] HUE_GRADIENT_COLORS = { 0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF,
            0xFFFF00FF, 0xFFFF0000 };
    
    /**
     * Scale factors from pixels to color units, set in onSizeChanged: hue degrees, saturation and
     * value fractions, and alpha steps per pixel. The setters multiply by them and the position
     * getters divide by them, so both directions use the same mapping.
     */
    private float mHuePerPx = 0;
    private float mSaturationPerPx = 0;
    private float mValuePerPx = 0;
    private float mTransparensyPerPx = 0;
    /**
     * Hue in degrees, saturation and value in 0..1; this same array object is handed to the
     * listener.
     */
    private float[] mHSV = { 0, 0, 0 };
    private int mAlpha = 0xFF;
    
    private enum Area {
        SV_RECT, HUE_RECT, TRANSPARENCY_RECT
    };
    
    /**
     * Area chosen by the last ACTION_DOWN; ACTION_MOVE keeps editing it even after the finger
     * leaves that area.
     */
    private Area mSelectedArea;
    
    private DrawActivity.OnColorChangedListener mOnColorChangedListener;
    
    private Rect mSVRect;
    private Rect mHueSliderRect;
    private Rect mTransparencySliderRect;
    /**
     * Swatch in the bottom-right corner showing the color with its alpha over the tile.
     */
    private Rect mFinalColorRect;
    private Shader mHuehader;
    private ComposeShader mSVShader;
    /**
     * Tile repeated behind the alpha strip and the swatch so that partial transparency shows
     * through.
     */
    private BitmapDrawable mTransparancyTile;
    private Bitmap mHueSlider, mTransparencySlider, mSVPointer;
    
    private int mHueSliderRectWidthPx, mTransparencySliderRectHeightPx, mSVRectMarginLeftPx, mSVRectMarginTopPx,
            mPointerColorCirclePx;
    private Paint mPaint;
    private NinePatchDrawable mTopLayer;
    
    @SuppressLint("NewApi")
    public HSVView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        float density = getResources().getDisplayMetrics().density;
        // Each size is converted from dp once here; at density 1.5 the 60 dp strips become 90 px.
        mHueSliderRectWidthPx = getDimensionPixelSize(HUE_SLIDER_RECT_WIDTH_DP, density);
        mTransparencySliderRectHeightPx = getDimensionPixelSize(TRANSPARENCY_SLIDER_RECT_HEIGHT_DP, density);
        mSVRectMarginLeftPx = getDimensionPixelSize(SV_RECT_MARGIN_LEFT_DP, density);
        mSVRectMarginTopPx = getDimensionPixelSize(SV_RECT_MARGIN_TOP_DP, density);
        mPointerColorCirclePx = getDimensionPixelSize(POINTER_COLOR_CIRCLE_RADIUS_DP, density);
        
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);
        // Nine-patch drawn over each area after the area is filled.
        mTopLayer = (NinePatchDrawable) getResources().getDrawable(R.drawable.color_picker_top_layer);
        mTransparancyTile = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(),
                R.drawable.transparency_tile));
        mHueSlider = BitmapFactory.decodeResource(getResources(), R.drawable.slider_vertical);
        mTransparencySlider = BitmapFactory.decodeResource(getResources(), R.drawable.slider_horizontal);
        mSVPointer = BitmapFactory.decodeResource(getResources(), R.drawable.color_picker_pointer);
        
    }
    
    /**
     * White fading from opaque at the left to transparent at the right, composed over black fading
     * from opaque at the bottom to transparent at the top. Drawn on a fill of the pure hue, this
     * puts full saturation at the right edge and zero value at the bottom, which is the mapping
     * setSaturation and setValue use.
     */
    private ComposeShader createComposeShader(Rect shaderRect) {
        Shader sSRect = new LinearGradient(shaderRect.left, shaderRect.centerY(), shaderRect.right,
                shaderRect.centerY(), 0xFFFFFFFF, 0x00000000, Shader.TileMode.CLAMP);
        Shader sVRect = new LinearGradient(shaderRect.centerX(), shaderRect.bottom, shaderRect.centerX(), shaderRect.top,
                0xFF000000, 0x00000000, Shader.TileMode.CLAMP);
        return new ComposeShader(sSRect, sVRect, PorterDuff.Mode.SRC_OVER);
    }
    
    private Shader createHueShader(Rect shaderRect) {
        
        return new LinearGradient(shaderRect.centerX(), shaderRect.top, shaderRect.centerX(), shaderRect.bottom,
                HUE_GRADIENT_COLORS, null, Shader.TileMode.CLAMP);
    }
    
    /**
     * Gradient from the opaque current color at the left to transparent at the right, so the left
     * end stands for alpha 255 as in setTransparency.
     */
    private Shader createTransparencyShader(int mainColor, Rect shaderRect) {
        
        return new LinearGradient(shaderRect.left, shaderRect.centerY(), shaderRect.right, shaderRect.centerY(),
                mainColor, Color.TRANSPARENT, Shader.TileMode.CLAMP);
    }
    
    /**
     * Gets the pixels value of the specified density pixels value.
     * 
     * @param dimensionDensityPixelsSize
     *            the density pixels value or 0 to get 0 pixels value.
     * @param density
     *            the display density.
     * @return the pixels value of the given density pixels value.
     */
    private int getDimensionPixelSize(float dimensionDensityPixelsSize, float density) {
        // Adding 0.5 before truncating rounds positive values to the nearest pixel: 15 dp at
        // density 1.5 gives 22.5 + 0.5 = 23.
        return (int) (dimensionDensityPixelsSize * density + 0.5f);
    }
    
    public int getColor() {
        return Color.HSVToColor(mAlpha, mHSV);
    }
    
    /**
     * Splits the color into mHSV and mAlpha, then redraws and notifies the listener just as a
     * touch edit does.
     */
    public void setColor(int color) {
        Color.colorToHSV(color, mHSV);
        mAlpha = Color.alpha(color);
        invalidate();
        if (mOnColorChangedListener != null) {
            mOnColorChangedListener.onColorChanged(mAlpha, mHSV);
        }
    }
    
    public void setOnColorChangedListener(DrawActivity.OnColorChangedListener onColorChangedListener) {
        this.mOnColorChangedListener = onColorChangedListener;
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The SV square takes the top-left, the hue strip the right column and the alpha strip the
        // bottom row, with the swatch in the remaining corner. For w = 400, h = 500 at density 1:
        // SV (15,15,340,440), hue (355,15,385,440), alpha (15,455,340,485), swatch
        // (355,455,385,485).
        mSVRect = new Rect(mSVRectMarginLeftPx, mSVRectMarginTopPx, w - mHueSliderRectWidthPx, h
                - mTransparencySliderRectHeightPx);
        mHueSliderRect = new Rect(mSVRect.right + mSVRectMarginLeftPx, mSVRectMarginTopPx, w - mSVRectMarginLeftPx, h
                - mTransparencySliderRectHeightPx);
        mTransparencySliderRect = new Rect(mSVRectMarginLeftPx, mSVRect.bottom + mSVRectMarginLeftPx, w
                - mHueSliderRectWidthPx, h - mSVRectMarginTopPx);
        mFinalColorRect = new Rect(mTransparencySliderRect.right + mSVRectMarginLeftPx, mHueSliderRect.bottom
                + mSVRectMarginTopPx, w - mSVRectMarginTopPx, h - mSVRectMarginTopPx);
        
        // Both shaders are built from the rectangles, so they are rebuilt on every size change.
        mSVShader = createComposeShader(mSVRect);
        mHuehader = createHueShader(mHueSliderRect);
        mTransparancyTile.setTileModeX(Shader.TileMode.REPEAT);
        mTransparancyTile.setTileModeY(Shader.TileMode.REPEAT);
        
        // A 300 px tall hue strip gives 359/300 ≈ 1.197 degrees per pixel; a 200 px wide alpha
        // strip gives 255/200 = 1.275 alpha steps per pixel.
        mSaturationPerPx = 1f / mSVRect.width();
        mValuePerPx = 1f / mSVRect.height();
        mHuePerPx = 359f / mHueSliderRect.height();
        mTransparensyPerPx = 255f / mTransparencySliderRect.width();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        // The shader is cleared first because a paint with a shader ignores its color; the pure
        // hue at full saturation and value is filled, then the compose shader is drawn over it.
        mPaint.setShader(null);
        
        mPaint.setColor(Color.HSVToColor(new float[] { mHSV[0], 1, 1 }));
        canvas.drawRect(mSVRect, mPaint);
        mPaint.setShader(mSVShader);
        canvas.drawRect(mSVRect, mPaint);
        
        mPaint.setShader(mHuehader);
        canvas.drawRect(mHueSliderRect, mPaint);
        
        mTopLayer.setBounds(mSVRect);
        mTopLayer.draw(canvas);
        
        mTopLayer.setBounds(mHueSliderRect);
        mTopLayer.draw(canvas);
        
        // The tile goes under the swatch and the alpha strip before their colors, so partial alpha
        // reveals it.
        mTransparancyTile.setBounds(mFinalColorRect);
        mTransparancyTile.draw(canvas);
        
        mTransparancyTile.setBounds(mTransparencySliderRect);
        mTransparancyTile.draw(canvas);
        
        // Rebuilt on every draw because it depends on the current hue, saturation and value.
        mPaint.setShader(createTransparencyShader(Color.HSVToColor(mHSV), mTransparencySliderRect));
        canvas.drawRect(mTransparencySliderRect, mPaint);
        
        // The shader is cleared so the swatch below is filled with the plain color.
        mPaint.setShader(null);
        mTopLayer.setBounds(mTransparencySliderRect);
        mTopLayer.draw(canvas);
        
        mPaint.setColor(Color.HSVToColor(mAlpha, mHSV));
        canvas.drawRect(mFinalColorRect, mPaint);
        
        // setColor above also set the paint alpha to mAlpha; restoring it keeps the slider and
        // pointer bitmaps from being drawn translucent.
        mPaint.setAlpha(0xff);
        mTopLayer.setBounds(mFinalColorRect);
        mTopLayer.draw(canvas);
        
        // Slider bitmaps are centred on each strip's centre line at the position for the current
        // hue and alpha.
        canvas.drawBitmap(mHueSlider, mHueSliderRect.centerX() - mHueSlider.getWidth() / 2f, getHueY()
                - mHueSlider.getHeight() / 2f, mPaint);
        canvas.drawBitmap(mTransparencySlider, getTransparencyX() - mTransparencySlider.getWidth() / 2f,
                mTransparencySliderRect.centerY() - mTransparencySlider.getHeight() / 2f, mPaint);
        
        // The pointer circle is filled with the opaque current color, and the pointer bitmap is
        // centred over it.
        mPaint.setColor(Color.HSVToColor(mHSV));
        int saturationX = getSaturationX();
        int valueY = getValueY();
        canvas.drawCircle(saturationX, valueY, mPointerColorCirclePx, mPaint);
        canvas.drawBitmap(mSVPointer, saturationX - mSVPointer.getWidth() / 2f, valueY - mSVPointer.getHeight() / 2f,
                mPaint);
        
        super.onDraw(canvas);
    }
    
    /**
     * Inverse of setHue: hue 179.5 at 1.197 degrees per pixel maps back to about 150 px below the
     * top.
     */
    private int getHueY() {
        return (int) (mHueSliderRect.top + mHSV[0] / mHuePerPx);
    }
    
    private int getSaturationX() {
        return (int) (mSVRect.left + mHSV[1] / mSaturationPerPx);
    }
    
    /**
     * Value is measured upward from the bottom edge, so value 1 sits at the top of the square.
     */
    private int getValueY() {
        return (int) (mSVRect.bottom - mHSV[2] / mValuePerPx);
    }
    
    /**
     * Alpha is measured leftward from the right edge: 255 sits at the left edge and 0 at the
     * right.
     */
    private int getTransparencyX() {
        return (int) (mTransparencySliderRect.right - mAlpha / mTransparensyPerPx);
    }
    
    /**
     * Hue grows downward from the top: y = top + 150 on a 300 px strip gives 150 × 1.197 ≈ 179.5
     * degrees.
     */
    private void setHue(float y) {
        mHSV[0] = (y - mHueSliderRect.top) * mHuePerPx;
    }
    
    private void setSaturation(float x) {
        mHSV[1] = (x - mSVRect.left) * mSaturationPerPx;
    }
    
    private void setValue(float y) {
        mHSV[2] = (mSVRect.bottom - y) * mValuePerPx;
    }
    
    private void setTransparency(float x) {
        // Rounds by adding 0.5: x = right − 100 on a 200 px strip gives 100 × 1.275 + 0.5 = 128.
        mAlpha = (int) ((mTransparencySliderRect.right - x) * mTransparensyPerPx + 0.5f);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        // The point is rounded to whole pixels and tested against the hue strip, then the SV
        // square, then the alpha strip; the first match becomes the selection. A touch outside all
        // three leaves the selection as it was, which is null after an up or cancel, so later
        // moves change nothing.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (mHueSliderRect.contains((int) (x + 0.5f), (int) (y + 0.5f))) {
                mSelectedArea = Area.HUE_RECT;
                setHue(y);
                invalidate();
                if (mOnColorChangedListener != null) {
                    mOnColorChangedListener.onColorChanged(mAlpha, mHSV);
                }
            } else if (mSVRect.contains((int) (x + 0.5f), (int) (y + 0.5f))) {
                
                mSelectedArea = Area.SV_RECT;
                setSaturation(x);
                setValue(y);
                invalidate();
                
                if (mOnColorChangedListener != null) {
                    mOnColorChangedListener.onColorChanged(mAlpha, mHSV);
                }
            } else if (mTransparencySliderRect.contains((int) (x + 0.5f), (int) (y + 0.5f))) {
                mSelectedArea = Area.TRANSPARENCY_RECT;
                setTransparency(x);
                invalidate();
                if (mOnColorChangedListener != null) {
                    mOnColorChangedListener.onColorChanged(mAlpha, mHSV);
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Moves are clamped at the strip's ends rather than passed to setHue, so dragging
            // above the top gives 0 and below the bottom 359.
            if (mSelectedArea == Area.HUE_RECT) {
                if (y <= mHueSliderRect.top) {
                    mHSV[0] = 0;
                } else if (y >= mHueSliderRect.bottom) {
                    mHSV[0] = 359;
                } else {
                    setHue(y);
                }
                
                invalidate();
                if (mOnColorChangedListener != null) {
                    mOnColorChangedListener.onColorChanged(mAlpha, mHSV);
                }
            } else if (mSelectedArea == Area.SV_RECT) {
                // Saturation and value are clamped separately to 0..1, so dragging outside the
                // square slides the pointer along its edge.
                if (x <= mSVRect.left) {
                    mHSV[1] = 0;
                } else if (x >= mSVRect.right) {
                    mHSV[1] = 1;
                } else {
                    setSaturation(x);
                }
                if (y <= mSVRect.top) {
                    mHSV[2] = 1;
                } else if (y >= mSVRect.bottom) {
                    mHSV[2] = 0;
                } else {
                    setValue(y);
                }
                
                invalidate();
                if (mOnColorChangedListener != null) {
                    mOnColorChangedListener.onColorChanged(mAlpha, mHSV);
                }
            } else if (mSelectedArea == Area.TRANSPARENCY_RECT) {
                // Left of the strip means fully opaque and right of it fully transparent,
                // mirroring setTransparency.
                if (x <= mTransparencySliderRect.left) {
                    mAlpha = 255;
                } else if (x >= mTransparencySliderRect.right) {
                    mAlpha = 0;
                } else {
                    setTransparency(x);
                }
                invalidate();
                if (mOnColorChangedListener != null) {
                    mOnColorChangedListener.onColorChanged(mAlpha, mHSV);
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Ending the gesture clears the selection, so the next gesture has to pick an area on
            // its touch-down.
            mSelectedArea = null;
        }
        
        // Always consuming the event keeps the rest of the gesture's events coming to this view.
        return true;
    }
}
