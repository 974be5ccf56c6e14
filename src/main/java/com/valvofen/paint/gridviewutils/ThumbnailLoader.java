package com.valvofen.paint.gridviewutils;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;

import com.valvofen.paint.utils.BitmapUtils;
import com.valvofen.paint.utils.DiskCache;
import com.valvofen.paint.utils.MemoryCache;
import com.valvofen.paint.utils.Utils;
import com.valvofen.paint.views.GridImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads square project thumbnails into grid items: from the memory cache, else from the disk
 * cache, else by decoding the project's preview file. Caches are keyed by project id and the
 * orientation of the activity, because the thumbnail size depends on it.
 */
public class ThumbnailLoader {
    private final Resources mResources;
    private final int mOrientation;
    private final MemoryCache mMemoryCache;
    private final DiskCache mDiskCache;
    /**
     * The running load of each view. Touched only on the UI thread; a view's tag already carries
     * the row id, so the task is kept here.
     */
    private final Map<GridImageView, LoadTask> mTasks = new WeakHashMap<>();
    private final Object mPauseWorkLock = new Object();
    private boolean mPauseWork = false;
    private int mThumbnailSize;

    public ThumbnailLoader(Activity activity) {
        // Opens the disk cache now, on the UI thread, so its opening task is queued before any
        // load that waits for it.
        mDiskCache = DiskCache.getInstance();
        mResources = activity.getResources();
        mOrientation = mResources.getConfiguration().orientation;
        // An eighth of the heap, in kilobytes.
        mMemoryCache = new MemoryCache(mOrientation, (int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
        mMemoryCache.setOnRemoveListener(new MemoryCache.OnRemoveListener() {
            @Override
            public void onRemoved(BitmapDrawable drawable) {
                if (drawable instanceof RecyclingBitmapDrawable) {
                    ((RecyclingBitmapDrawable) drawable).setIsCached(false);
                }
            }
        });
    }

    public MemoryCache getMemoryCache() {
        return mMemoryCache;
    }

    /**
     * Side of the square thumbnail in pixels. Loads started afterwards decode to this size.
     */
    public void setThumbnailSize(int thumbnailSize) {
        mThumbnailSize = thumbnailSize;
    }

    /**
     * While true, loads that have not read their thumbnail yet wait.
     */
    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            if (!pauseWork) {
                mPauseWorkLock.notifyAll();
            }
        }
    }

    /**
     * Call on the UI thread. Any earlier load into the same view is cancelled, so a recycled view
     * only ever receives the thumbnail of the project it was bound to last.
     */
    public void loadProjectThumbnail(String projectId, File previewFile, GridImageView imageView) {
        final LoadTask previous = mTasks.remove(imageView);
        if (previous != null) {
            previous.cancel(true);
        }
        final BitmapDrawable cached = mMemoryCache.getEntry(projectId);
        if (cached != null) {
            imageView.setImageDrawable(cached);
            return;
        }
        imageView.setImageDrawable(null);
        final LoadTask task = new LoadTask(projectId, previewFile, imageView);
        mTasks.put(imageView, task);
        if (Utils.hasHoneycomb()) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Decodes the centred square of the file, scaled to size × size. Returns null when the file
     * does not exist (its preview is not written yet) or cannot be decoded.
     */
    private static Bitmap decodeThumbnail(File file, int size) {
        if (!file.exists()) {
            return null;
        }
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inSampleSize = BitmapUtils.calculateInSampleSize(options, size, size);
        options.inJustDecodeBounds = false;
        final Bitmap source = BitmapFactory.decodeFile(file.getPath(), options);
        if (source == null) {
            return null;
        }
        final Rect square = new Rect();
        BitmapUtils.getRectInCenterOfImage(new int[] {source.getWidth(), source.getHeight()}, square);
        final Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(source, square, new Rect(0, 0, size, size), new Paint(Paint.FILTER_BITMAP_FLAG));
        source.recycle();
        return result;
    }

    private class LoadTask extends AsyncTask<Void, Void, RecyclingBitmapDrawable> {
        private final String mProjectId;
        private final File mPreviewFile;
        private final int mSize;
        private final WeakReference<GridImageView> mWeakImageView;

        LoadTask(String projectId, File previewFile, GridImageView imageView) {
            mProjectId = projectId;
            mPreviewFile = previewFile;
            mSize = mThumbnailSize;
            mWeakImageView = new WeakReference<>(imageView);
        }

        @Override
        protected RecyclingBitmapDrawable doInBackground(Void... params) {
            synchronized (mPauseWorkLock) {
                // cancel(true) interrupts the wait, and the loop then ends.
                while (mPauseWork && !isCancelled()) {
                    try {
                        mPauseWorkLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
            if (isCancelled()) {
                return null;
            }
            Bitmap bitmap = mDiskCache.getEntry(mProjectId, mOrientation, null);
            if (bitmap == null) {
                bitmap = decodeThumbnail(mPreviewFile, mSize);
                mDiskCache.addEntry(mProjectId, mOrientation, bitmap);
            }
            return bitmap == null ? null : new RecyclingBitmapDrawable(mResources, bitmap);
        }

        /**
         * The memory cache is filled here, on the UI thread, so evictions never race with views
         * taking a drawable.
         */
        @Override
        protected void onPostExecute(RecyclingBitmapDrawable result) {
            final GridImageView imageView = mWeakImageView.get();
            final boolean isCurrent = imageView != null && mTasks.get(imageView) == this;
            if (isCurrent) {
                mTasks.remove(imageView);
            }
            if (result != null) {
                mMemoryCache.putEntry(mProjectId, result);
                if (isCurrent) {
                    imageView.setImageDrawable(result);
                }
            }
        }
    }
}
