/*
 * A blur mask filter that keeps its radius and style, which BlurMaskFilter does not expose. This
 * lets EffectsUtils read the style back and lets effects be compared by value.
 */
package com.valvofen.paint.projectutils;

import android.graphics.BlurMaskFilter;

public class BlurEffect extends BlurMaskFilter{

    private float mRadius;
    private Blur mStyle;

    public BlurEffect(float radius, Blur style) {
        super(radius, style);

        mRadius = radius;
        mStyle = style;
    }

    public float getRadius() {
        return mRadius;
    }

    public Blur getStyle() {
        return mStyle;
    }

    /**
     * Two effects are equal when both radius and style match. Null and other types give false.
     */
    @Override
    public boolean equals(Object o) {
        if (o != null) {
            if (o == this) {
                return true;
            } else if (o instanceof BlurEffect) {
                BlurEffect effect = (BlurEffect) o;

                if (mRadius == effect.getRadius() && mStyle == effect.getStyle()) {
                    return true;
                }
            }
        }

        return false;
    }

}
