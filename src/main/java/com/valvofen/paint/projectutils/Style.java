package com.valvofen.paint.projectutils;

import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * Class that contains the style properties of an project entry.
 * The {@link #preparePaint(Paint, boolean)} method must be called to load
 * the content of this style into the given Paint object. 
 *
 */
public class Style {

	public static final String ID = "id";
	
	public static final String IS_ERASED = "is_erased";
	
	public static final String COLOR = "color";
	
	public static final String STROKE_WIDTH = "stroke_width";
	
	private boolean mIsErased = false;
	
	private PathEffect mPathEffect;
	
	private MaskFilter mMaskFilter;
	
	private int mColor;
	
	private float mStrokeWidth;

	private OnChangedListener mOnChangedListener;
	
	private StyleObserver mObserver;
	
	public Style(){
	}
	
	private Style(Style src){
		this.set(src);
	}
	
	public void setOnChangedListener(OnChangedListener onStyleChangedListener){
		mOnChangedListener = onStyleChangedListener;
	}

	/**
	 * Must be set before any setter is called, since the setters call the observer without a null
	 * check.
	 */
	public void setObserver(StyleObserver styleObserver){
		mObserver = styleObserver;
	}
	
	/**
	 * Returns true if the paint is in eraser mode.
	 * @return True if the paint is in eraser mode.
	 */
	public boolean isErased(){
		return mIsErased;
	}

	/**
	 * Sets the eraser mode of the Paint object.
	 * @return True if the value of the eraser property has changed.
	 */
	public boolean setErased(boolean erased){
		// Computed before the assignment. The observer is told on every call, even when the value
		// is unchanged.
		boolean changed = mIsErased ^ erased;
		mIsErased = erased;
		mObserver.onEraserChanged(erased);
		return changed;
	}

	/**
	 * Get the paint's pathEffect object.
	 *
	 * @return the paint's pathEffect (or null)
	 */
	public PathEffect getPathEffect(){
		return mPathEffect;
	}

	/**
	 * Set or clear the pathEffect object.
	 *
	 * @param effect May be null. The effect to be installed in the paint
	 * @return True if the pathEffect was changed
	 */
	public boolean setPathEffect(PathEffect effect){
		// Null against non-null counts as a change, and two effects are compared with equals. The
		// observer hears only of real changes.
		boolean changed = false;
		if(mPathEffect == null){
			changed = effect != null;
		}
		else if(effect == null){
			changed = true;
		}
		else if(!mPathEffect.equals(effect)){
			changed = true;
		}
		if(changed){
			mPathEffect = effect;
			mObserver.onPathEffectChanged(effect);
		}
		return changed;
	}

	/**
	 * Get the paint's maskFilter object.
	 *
	 * @return the paint's maskFilter (or null)
	 */
	public MaskFilter getMaskFilter(){
		return mMaskFilter;
	}

	/**
	 * Set or clear the maskfilter object.
	 *
	 * @param maskFilter May be null. The maskfilter to be installed in
	 *            the paint
	 * @return true if the maskfilter was changed
	 */
	public boolean setMaskFilter(MaskFilter maskFilter){
		boolean changed = false;
		if(mMaskFilter == null){
			changed = maskFilter != null;
		}
		else if(maskFilter == null){
			changed = true;
		}
		else if(maskFilter instanceof BlurEffect){
			BlurEffect blur = (BlurEffect) maskFilter;
			changed = !blur.equals(mMaskFilter);
		}
		else if(maskFilter instanceof EmbossEffect){
			EmbossEffect emboss = (EmbossEffect) maskFilter;
			changed = !emboss.equals(mMaskFilter);
		}
		else{
			changed = true;
		}
		if(changed){
			mMaskFilter = maskFilter;
			mObserver.onMaskFilterChanged(maskFilter);
		}
		return changed;
	}
	
	/**
	 * Return the paint's color. Note that the color is a 32bit value
	 * containing alpha as well as r,g,b. This 32bit value is be not
	 * premultiplied, meaning that its alpha can be any value, regardless
	 * of the values of r,g,b. See the {@link android.graphics.Color} class for more
	 * details.
	 *
	 * @return the paint's color (and alpha). 
	 * @see android.graphics.Color
	 */
	public int getColor(){
		return mColor;
	}

	/**
	 * Set the paint's color. Note that the color is a 32bit value
	 * containing alpha as well as r,g,b. This 32bit value is not
	 * premultiplied, meaning that its alpha can be any value, regardless
	 * of the values of r,g,b. See the {@link android.graphics.Color} class for more
	 * details.
	 *
	 * @param color The new color (including alpha) to set in the paint.
	 * @return True if the color was changed.
	 */
	public boolean setColor(int color){
		// As in setErased, the observer is notified on every call, not only on a change.
		boolean changed = color != mColor;
		mColor = color;
		mObserver.onColorChanged(color);
		return changed;
	}
	
	/**
	 * Return the width for stroking. <br>
	 * A value of 0 strokes in hairline mode. Hairlines always draw 1-pixel
	 * wide, regardless of the matrix.
	 * 
	 * @return The width of the stroke.
	 */
	public float getStrokeWidth(){
		return mStrokeWidth;
	}
	
	/**
	 * Set the width for stroking. <br>
	 * A value of 0 strokes in hairline mode. Hairlines always draw 1-pixel
	 * wide, regardless of the matrix.
	 * 
	 * @param width New width of the stroke.
	 * @return True if the stroke width was changed.
	 */
	public boolean setStrokeWidth(float width){
		boolean changed = width != mStrokeWidth;
		mStrokeWidth = width;
		mObserver.onStrokeWidthChanged(width);
		return changed;
	}
	
	public void preparePaint(Paint target, boolean applyErase){
		target.setColor(mColor);
		target.setStrokeWidth(mStrokeWidth);
		target.setPathEffect(mPathEffect);
		target.setMaskFilter(mMaskFilter);
		// The xfermode is reset to null when not erasing, so a CLEAR mode left on a reused Paint
		// by an earlier erased style does not carry over. With applyErase false, an erased style
		// draws with its normal color.
		if(mIsErased && applyErase){
			target.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		}
		else{
			target.setXfermode(null);
		}
	}
	
	/**
	 * Copies only the drawing properties; listener and observer are kept, and effects are shared
	 * by reference. A null source leaves this style unchanged.
	 */
	public void set(Style source){
		if(source!=null){
			mIsErased = source.mIsErased;
			mPathEffect = source.mPathEffect;
			mMaskFilter = source.mMaskFilter;
			mColor = source.mColor;
			mStrokeWidth = source.mStrokeWidth;
		}
	}
	
	/**
	 * The copy has no observer, so setObserver must be called on it before any setter.
	 */
	@Override
	public Style clone() {
		return new Style(this);
	}
	
	/**
	 * Setters never call this; callers fire it themselves after their changes.
	 */
	public void notifyListener(){
		if(mOnChangedListener!=null){
			mOnChangedListener.onChanged(this);
		}
	}
	
	public static interface OnChangedListener{
		public void onChanged(Style style);
	}
}
