/*
 * Base AsyncTask that tells an optional TaskListener when the task starts and finishes, from
 * onPreExecute and onPostExecute; subclasses must call super for the listener to fire.
 */
package com.valvofen.paint.tasks;

import android.os.AsyncTask;

public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	private TaskListener mTaskListener;

	public void setTaskListener(TaskListener listener) {
		mTaskListener = listener;
	}

	@Override
	protected void onPreExecute() {
		if (mTaskListener != null) {
			mTaskListener.onTaskStarted();
		}
	}

	@Override
	protected void onPostExecute(Result result) {
		if (mTaskListener != null) {
			mTaskListener.onTaskFinished();
		}
	}
}
