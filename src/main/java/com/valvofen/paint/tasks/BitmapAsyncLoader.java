package com.valvofen.paint.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * Loads bitmap in background using AsyncTask
 * 
 */
public class BitmapAsyncLoader extends AsyncTask<Void, Void, Bitmap> {

	private String mPath;
	/**
	 * The weak reference keeps a pending load from holding the listener. If the listener has been
	 * collected, the result is dropped.
	 */
	private WeakReference<OnBitmapLoadedListener> mWeakListener;

	/**
	 * Initializes {@link BitmapAsyncLoader}
	 * 
	 * @param path
	 *            path to file
	 */
	public BitmapAsyncLoader(String path) {
		mPath = path;
	}

	/**
	 * Sets listener that will be notified with resulted bitmap
	 * 
	 * @param listener
	 */
	public void setOnBitmapLoadedListener(OnBitmapLoadedListener listener) {
		mWeakListener = new WeakReference<OnBitmapLoadedListener>(listener);
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		// Returns null if the file is missing or cannot be decoded, and the listener then receives
		// null.
		return BitmapFactory.decodeFile(mPath);
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);
		// A cancelled load recycles its bitmap, because nobody receives it.
		if (mWeakListener != null && !isCancelled()) {
			OnBitmapLoadedListener listener = mWeakListener.get();
			if (listener != null) {
				listener.onBitmapLoaded(result);
			}
		} else if (isCancelled() && result != null) {
			result.recycle();
		}
	}

	/**
	 * Interface that will be notified with resulted bitmap
	 * 
	 */
	public interface OnBitmapLoadedListener {
		/**
		 * Invoked when bitmap is loaded from disk.
		 * 
		 * @param bitmap
		 *            resulted bitmap
		 */
		public void onBitmapLoaded(Bitmap bitmap);
	}
}
