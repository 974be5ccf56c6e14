/*
 * Prefixes a cache key with its orientation, e.g. "a" in landscape becomes "l_a"; any other
 * orientation gives "p_a".
 */
package com.valvofen.paint.utils;

import android.content.res.Configuration;

public class CacheProxy {
    private static final String LANDSCAPE = "l_";
    private static final String PORTRAITE = "p_";

    public static final String modifyKey(String key, int orientation) {
        return (orientation == Configuration.ORIENTATION_LANDSCAPE ? LANDSCAPE + key : PORTRAITE + key);
    }
}
