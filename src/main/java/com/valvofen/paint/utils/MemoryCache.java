/*
 * Keeps drawables in an LRU cache whose keys are prefixed with the orientation given at
 * construction, so an instance reaches only that orientation's entries. Every entry that leaves
 * the cache is passed to an optional listener.
 */
package com.valvofen.paint.utils;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.util.LruCache;

import com.valvofen.paint.gridviewutils.RecyclingBitmapDrawable;

public class MemoryCache extends LruCache<String, BitmapDrawable> {
    private OnRemoveListener mOnRemoveListener;
    private int mOrientation;

    public interface OnRemoveListener {
        public void onRemoved(BitmapDrawable drawable);
    }

    public MemoryCache(int orientation, int maxSize) {
        super(maxSize);
        mOrientation = orientation;
    }

    @Override
    protected int sizeOf(String key, BitmapDrawable value) {
        // Sizes are the value from BitmapUtils.getBitmapSize divided by 1024, in the same unit as
        // maxSize, and at least 1. For example, 40000 gives 39 and 500 gives 1.
        int size = BitmapUtils.getBitmapSize(value) / 1024;
        if (size == 0) {
            size = 1;
        }
        return size;
    }

    @Override
    protected void entryRemoved(boolean evicted, String key, BitmapDrawable oldValue, BitmapDrawable newValue) {
        if (mOnRemoveListener != null) {
            mOnRemoveListener.onRemoved(oldValue);
        }
    }

    public void setOnRemoveListener(OnRemoveListener onRemoveListener) {
        mOnRemoveListener = onRemoveListener;
    }

    public void removeEntry(String key) {
        super.remove(CacheProxy.modifyKey(key, mOrientation));
    }

    public void putEntry(String key, BitmapDrawable drawable) {
        // A key that is already present is left alone, so no replacement happens and the listener
        // is not called for one; RecyclingBitmapDrawable instances are flagged as cached before
        // they are inserted.
        if (key != null && drawable != null && getEntry(key) == null) {
            if (RecyclingBitmapDrawable.class.isInstance(drawable)) {
                ((RecyclingBitmapDrawable) drawable).setIsCached(true);
            }
            put(CacheProxy.modifyKey(key, mOrientation), drawable);
        }
    }

    public BitmapDrawable getEntry(String key) {
        return get(CacheProxy.modifyKey(key, mOrientation));
    }
}
