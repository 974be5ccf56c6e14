/*
 * Records the latest encoded value for each kind of style change, keyed by the Database.Cache ET_
 * constants. A later change of the same kind replaces the earlier value, so at most one value is
 * kept per kind. getChangedValues returns the live array rather than a copy, and
 * clearChangedValues empties it.
 */
package com.valvofen.paint.projectutils;

import android.graphics.MaskFilter;
import android.graphics.PathEffect;
import android.util.SparseArray;

import com.valvofen.paint.database.Database;

public class StyleObserver {

	private SparseArray<String> mChangedStyles;

	public StyleObserver(){
		mChangedStyles = new SparseArray<String>();
	}

	public void onMaskFilterChanged(MaskFilter maskFilter){
		// Stores the StyleUtils encoding, so null is stored in the same form as any other filter
		// and can be read back by decodeMaskFilter.
		mChangedStyles.put(Database.Cache.ET_SET_MASK_FILTER, StyleUtils.encodeMaskFilter(maskFilter));
	}
	public void onPathEffectChanged(PathEffect pathEffect){
		mChangedStyles.put(Database.Cache.ET_SET_PATH_EFFECT, StyleUtils.encodePathEffect(pathEffect));
	}
	public void onColorChanged(int color){
		mChangedStyles.put(Database.Cache.ET_SET_COLOR, String.valueOf(color));
	}
	public void onStrokeWidthChanged(float strokeWidth){
		mChangedStyles.put(Database.Cache.ET_SET_STROKE_WIDTH, String.valueOf(strokeWidth));
	}
	public void onEraserChanged(boolean isErased){
		mChangedStyles.put(Database.Cache.ET_SET_ERASED, String.valueOf(isErased));
	}

	public SparseArray<String> getChangedValues(){
		return mChangedStyles;
	}

	public void clearChangedValues(){
		mChangedStyles.clear();
	}
}
