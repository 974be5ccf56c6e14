/*
 * Writes a wrapped bitmap to a file on a background thread, then marks the wrapper as saved to
 * disk. The file and wrapper must be set before execution. Whether the bitmap is recycled depends
 * on the wrapper's released-in-drawing-view flag, which is read while holding the wrapper's lock,
 * both after the save and in onPostExecute when cancelTask was called.
 */
package com.valvofen.paint.tasks;

import android.graphics.Bitmap;

import com.valvofen.paint.utils.BitmapUtils;
import com.valvofen.paint.utils.BitmapWrapper;

import java.io.File;
import java.io.IOException;

/**
 * Saves bitmap to disk in background using AsyncTask
 * 
 */
public class BackgroundBitmapAsyncSaver extends BackgroundTask<Void, Void, Void> {

	private boolean mCancelled = false;
	private File mFile;
	private BitmapWrapper mBitmapWrapper;
	
	
	public void setFile(File file){
		mFile = file;
	}
	
	public void setBitmapWrapper(BitmapWrapper wrapper){
		mBitmapWrapper = wrapper;
	}
	
	public void setTaskListener(TaskListener listener) {
		super.setTaskListener(listener);
		if (listener instanceof BackgroundBitmapAsyncSaver) {

		}
	}

	public void cancelTask(){
		mCancelled = true;
	}
	
	protected Void doInBackground(Void... params) {
		try {
			BitmapUtils.saveBitmapToFile(mBitmapWrapper.getBitmap(), mFile);
			// Holding the wrapper's lock makes setting the saved flag and reading the released
			// flag a single step for any code that synchronizes on the same wrapper.
			synchronized (mBitmapWrapper){
				mBitmapWrapper.setIsSavedToDisk(true);
                if (mBitmapWrapper.isReleasedInDrawingView()){
                    recycle();
                }
			}
		} catch (IOException e) {
			// When the write fails, the saved flag stays false and the bitmap is not recycled
			// here.
			e.printStackTrace();
		}
		return null;
	}

	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		synchronized (mBitmapWrapper){
			// Only the flag set by cancelTask is checked here; it is separate from AsyncTask's own
			// cancellation.
			if (mCancelled) {
				if (mBitmapWrapper.isReleasedInDrawingView()){
	                recycle();
				}
			}
		}
	}

	private void recycle() {
		Bitmap bitmap = mBitmapWrapper.getBitmap();
		if (bitmap != null) {
			bitmap.recycle();
		}
	}
}
