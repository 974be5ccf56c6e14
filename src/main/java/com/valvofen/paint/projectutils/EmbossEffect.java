/*
 * An emboss mask filter that keeps its constructor arguments so they can be read back and two
 * effects compared by value.
 */
package com.valvofen.paint.projectutils;

import android.graphics.EmbossMaskFilter;

public class EmbossEffect extends EmbossMaskFilter {

    private float[] mDirection;
    private float mAmbient;
    private float mSpecular;
    private float mBlurRadius;

    public EmbossEffect(float[] direction, float ambient, float specular, float blurRadius) {
        super(direction, ambient, specular, blurRadius);

        // The direction array is stored by reference, not copied.
        mDirection = direction;
        mAmbient = ambient;
        mSpecular = specular;
        mBlurRadius = blurRadius;

    }

    public float[] getDirection() {
        return mDirection;
    }

    public float getAmbient() {
        return mAmbient;
    }

    public float getSpecular() {
        return mSpecular;
    }

    public float getBlurRadius() {
        return mBlurRadius;
    }

    /**
     * All three direction components, ambient, specular and blur radius must match with exact
     * float equality.
     */
    @Override
    public boolean equals(Object o) {
        if (o != null) {
            if (o == this) {
                return true;
            } else if (o instanceof EmbossEffect) {
                EmbossEffect effect = (EmbossEffect) o;

                float[] direction = effect.getDirection();

                if (direction[0] == mDirection[0]
                        && direction[1] == mDirection[1]
                        && direction[2] == mDirection[2]
                        && mAmbient == effect.getAmbient()
                        && mSpecular == effect.getSpecular()
                        && mBlurRadius == effect.getBlurRadius()) {
                    return true;
                }
            }
        }

        return false;
    }

}
