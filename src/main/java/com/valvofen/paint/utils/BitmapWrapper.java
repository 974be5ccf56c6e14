/*
 * Wraps a Bitmap with an alpha flag and two status flags, saved to disk and released in the
 * drawing view; those two are only stored here and read back by callers.
 */
package com.valvofen.paint.utils;

import android.graphics.Bitmap;

public class BitmapWrapper {
    private Bitmap mBitmap;
    private boolean mHasAlpha = true;

    private boolean mIsSavedToDisk = false;
    private boolean mIsReleasedInDrawingView = false;

    public BitmapWrapper(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setHasAlpha(boolean hasAlpha) {
        mHasAlpha = hasAlpha;
        if (Utils.hasHoneycombMR1()) mBitmap.setHasAlpha(hasAlpha);
    }

    /**
     * When Utils.hasHoneycombMR1() is true the answer comes from the bitmap itself, otherwise from
     * mHasAlpha, which starts as true.
     */
    public boolean hasAlpha() {
        return Utils.hasHoneycombMR1() ? mBitmap.hasAlpha() : mHasAlpha;
    }

    public void setIsSavedToDisk(boolean isSaved) {
        mIsSavedToDisk = isSaved;
    }

    public boolean isSavedToDisk() {
        return mIsSavedToDisk;
    }

    public void setIsReleasedInDrawingView(boolean isReleased) {
        mIsReleasedInDrawingView = isReleased;
    }

    public boolean isReleasedInDrawingView() {
        return mIsReleasedInDrawingView;
    }
}
