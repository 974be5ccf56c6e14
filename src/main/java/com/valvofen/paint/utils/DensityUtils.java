package com.valvofen.paint.utils;

import android.content.Context;

/**
 * Density conversion as views.ProgressLineView calls it; Utils does the work.
 */
public class DensityUtils {

    public static int dpToPixelsInt(float dp, Context context) {
        return Utils.dpToPixels(dp, context);
    }
}
