/*
 * Flood-fills a region of a bitmap through a native routine whose library is loaded once, when the
 * class initializes. The three public entry points differ only in which optional arguments they
 * pass on: a separate bitmap for color matching and a rectangle bounding the fill, with null
 * passed for those a caller does not supply.
 */
package com.valvofen.paint.utils;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class FloodFiller {
    static {
        System.loadLibrary("FloodFiller");
    }

    /**
     * Keeps the tolerance in 0..1 before it reaches native code, so 1.5 becomes 1 and -0.2 becomes
     * 0.
     */
    private static float clamp01(float fuzzyRatio) {
        return Math.min(1f, Math.max(0f, fuzzyRatio));
    }

    public static void floodFill(Bitmap src, Bitmap dst, int x, int y, int color, float fuzzyRatio) {
        nativeFloodFill(null, src, dst, x, y, color, clamp01(fuzzyRatio), null);
    }

    public static void floodFillClipped(Bitmap src, Bitmap dst, int x, int y, int color,
                                        float fuzzyRatio, Rect fillBounds) {
        nativeFloodFill(null, src, dst, x, y, color, clamp01(fuzzyRatio), fillBounds);
    }

    public static void floodFillWithSource(Bitmap srcForColor, Bitmap src, Bitmap dst, int x, int y, int color,
                                           float fuzzyRatio, Rect fillBounds) {
        nativeFloodFill(srcForColor, src, dst, x, y, color, clamp01(fuzzyRatio), fillBounds);
    }

    private static native void nativeFloodFill(Bitmap srcForColor, Bitmap src, Bitmap dst,
                                               int x, int y, int newColor, float fuzzyRatio, Rect fillBounds);
}
