package com.valvofen.paint.gridviewutils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * BitmapDrawable that counts how many caches hold it and how many views show it. Once it has
 * been displayed and both counts are back to zero, its bitmap is recycled.
 */
public class RecyclingBitmapDrawable extends BitmapDrawable {
    private int mCacheRefCount = 0;
    private int mDisplayRefCount = 0;
    private boolean mHasBeenDisplayed = false;

    public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    /**
     * Called by views when they start (true) or stop (false) showing this drawable.
     */
    public synchronized void setIsDisplayed(boolean isDisplayed) {
        if (isDisplayed) {
            mDisplayRefCount++;
            mHasBeenDisplayed = true;
        } else {
            mDisplayRefCount--;
        }
        checkState();
    }

    /**
     * Called by caches when they add (true) or remove (false) this drawable.
     */
    public synchronized void setIsCached(boolean isCached) {
        if (isCached) {
            mCacheRefCount++;
        } else {
            mCacheRefCount--;
        }
        checkState();
    }

    /**
     * A drawable that was cached and evicted before it was ever shown is left to the garbage
     * collector, so a bitmap on its way to a view is never recycled.
     */
    private void checkState() {
        final Bitmap bitmap = getBitmap();
        if (mCacheRefCount <= 0 && mDisplayRefCount <= 0 && mHasBeenDisplayed
                && bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
