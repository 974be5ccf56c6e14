/*
 * Decodes the image file at a set path on a background thread and passes the bitmap, or null when
 * decoding fails, to a listener on the main thread. The listener is held only weakly, so the
 * result is dropped if the listener has been collected by then. setBitmapPath and
 * setOnBitmapLoadedListener must both be called before execute.
 */
package com.valvofen.paint.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public class BitmapAsyncLoader extends AsyncTask<Void, Void, Bitmap> {

    public interface OnBitmapLoadedListener {
        void onBitmapLoaded(Bitmap bitmap);
    }

    private String mBitmapPath;

    private WeakReference<OnBitmapLoadedListener> mWeakListener;

    public void setBitmapPath(final String bitmapPath) {
        mBitmapPath = bitmapPath;
    }

    public void setOnBitmapLoadedListener(final OnBitmapLoadedListener listener) {
        if (mWeakListener != null) {
            mWeakListener.clear();
        }
        mWeakListener = new WeakReference<OnBitmapLoadedListener>(listener);
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        return BitmapFactory.decodeFile(mBitmapPath);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
        if (mWeakListener != null) {
            OnBitmapLoadedListener listener = mWeakListener.get();
            if (listener != null) {
                listener.onBitmapLoaded(result);
            }
        }
    }
}
