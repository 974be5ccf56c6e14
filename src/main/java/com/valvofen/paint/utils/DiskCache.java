/*
 * Keeps PNG thumbnails in a size-limited DiskLruCache under StorageHelper.getThumbnailsDir(), with
 * keys prefixed by orientation through CacheProxy. The single instance opens the cache on a
 * background AsyncTask when it is created. Every read, write and removal takes mDiskCacheLock and
 * waits until that task has finished. If opening fails or no space is usable, mDiskLruCache stays
 * null, writes and removals do nothing, and reads return null.
 */
package com.valvofen.paint.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.valvofen.paint.fileutils.StorageHelper;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DiskCache {
    private static DiskCache sInstance;

    private DiskLruCache mDiskLruCache;
    private final Object mDiskCacheLock = new Object();
    /**
     * Stays true until InitDiskCacheTask ends, whether or not the cache opened; guarded by
     * mDiskCacheLock.
     */
    private boolean mDiskCacheStarting = true;
    /**
     * The cache is opened with one value per entry, so index 0 is the only stream.
     */
    private static final int DISK_CACHE_INDEX = 0;
    /**
     * 80 MiB, that is 83,886,080 bytes; lowered when the directory has less usable space.
     */
    private static final int DISK_CACHE_SIZE = 1024 * 1024 * 80;

    private DiskCache() {
        new InitDiskCacheTask().execute(StorageHelper.getThumbnailsDir());
    }

    /**
     * Synchronized so two first callers cannot each create an instance and start a second
     * initialization task.
     */
    public static synchronized DiskCache getInstance() {
        if (sInstance == null) {
            sInstance = new DiskCache();
        }
        return sInstance;
    }

    /**
     * Must be called while holding mDiskCacheLock. wait() releases the lock so the init task can
     * take it, and the loop checks the flag again after any wakeup, including an interrupted one.
     */
    private void waitIfNeeded() {
        while (mDiskCacheStarting) {
            try {
                mDiskCacheLock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Discards a half-written edit so no partial entry stays in the cache; a null editor and any
     * error from abort are ignored.
     */
    private static void abortQuietly(DiskLruCache.Editor editor) {
        if (editor == null) return;
        try {
            editor.abort();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeEntry(String id, int orientation) {
        synchronized (mDiskCacheLock) {
            waitIfNeeded();
            if (mDiskLruCache != null) {
                try {
                    mDiskLruCache.remove(CacheProxy.modifyKey(id, orientation));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void addEntry(String id, int orientation, Bitmap bitmap) {
        if (id == null || bitmap == null) return;
        final String key = CacheProxy.modifyKey(id, orientation);
        synchronized (mDiskCacheLock) {
            waitIfNeeded();
            if (mDiskLruCache == null) return;

            OutputStream out = null;
            DiskLruCache.Editor editor = null;
            try {
                // An existing entry is kept as it is, so a new bitmap under the same key is not
                // written until the key is removed; the snapshot's stream is closed to release it.
                DiskLruCache.Snapshot snapshot = mDiskLruCache.get(key);
                if (snapshot == null) {
                    editor = mDiskLruCache.edit(key);
                    // A null editor means nothing is written for this key.
                    if (editor != null) {
                        out = editor.newOutputStream(DISK_CACHE_INDEX);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        editor.commit();
                    }
                } else {
                    snapshot.getInputStream(DISK_CACHE_INDEX).close();
                }
            } catch (final IOException e) {
                e.printStackTrace();
                abortQuietly(editor);
            } catch (Exception e) {
                e.printStackTrace();
                abortQuietly(editor);
            } finally {
                // The stream is flushed and closed whether or not writing succeeded; failures here
                // are ignored.
                try {
                    if (out != null) {
                        out.flush();
                    }
                } catch (IOException e) {
                }
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Returns null when the cache is unavailable, the key is absent or decoding yields nothing;
     * options are passed straight to BitmapFactory.
     */
    public Bitmap getEntry(String id, int orientation, BitmapFactory.Options options) {
        String key = CacheProxy.modifyKey(id, orientation);
        synchronized (mDiskCacheLock) {
            waitIfNeeded();
            Bitmap bitmap = null;
            if (mDiskLruCache != null) {
                InputStream inputStream = null;
                try {
                    DiskLruCache.Snapshot snapshot = mDiskLruCache.get(key);
                    if (snapshot != null) {
                        inputStream = snapshot.getInputStream(DISK_CACHE_INDEX);
                        if (inputStream != null) {
                            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return bitmap;
        }
    }

    private class InitDiskCacheTask extends AsyncTask<File, Void, Void> {
        @Override
        protected Void doInBackground(File... params) {
            synchronized (mDiskCacheLock) {
                File cacheDir = params[0];
                // Opens the cache only when none exists yet or the current one is closed.
                if (mDiskLruCache == null || mDiskLruCache.isClosed()) {
                    if (cacheDir != null) {
                        if (!cacheDir.exists()) {
                            cacheDir.mkdirs();
                        }
                        long diskCacheSize = DISK_CACHE_SIZE;
                        long usableSpace = cacheDir.getUsableSpace();
                        // Falls back to 80% of usable space, e.g. 50 MB free gives a 40 MB cache;
                        // zero usable space leaves the cache unopened.
                        if (usableSpace < diskCacheSize) {
                            diskCacheSize = (long) (0.8f * usableSpace);
                        }
                        if (diskCacheSize > 0) {
                            try {
                                mDiskLruCache = DiskLruCache.open(cacheDir, 1, 1, diskCacheSize);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // Cleared and signalled even when opening failed, so callers blocked in
                // waitIfNeeded resume.
                mDiskCacheStarting = false;
                mDiskCacheLock.notifyAll();
            }
            return null;
        }
    }
}
