/*
 * Base task that builds and shows a non-cancelable progress dialog in its constructor, titled with
 * the please-wait string by default. It dismisses the dialog in onPostExecute before the parent
 * class notifies its listener.
 */
package com.valvofen.paint.tasks;

import android.app.Activity;

import com.valvofen.paint.utils.CommonUtils;
import com.valvofen.progressdialog.ProgressDialog;
import com.ralrevex.fingerpaintfree.R;

/**
 * Shows progress dialog during task execution
 * 
 * @param <Params>
 * @param <Progress>
 * @param <Result>
 */
public abstract class ProgressDialogTask<Params, Progress, Result> extends BackgroundTask<Params, Progress, Result> {

	private ProgressDialog mProgressDialog;

	public ProgressDialogTask(Activity activity) {
		this(activity, activity.getResources().getString(R.string.please_wait));
	}

	public ProgressDialogTask(Activity activity, String message) {
		mProgressDialog = new ProgressDialog(activity);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setTitle(message);
		mProgressDialog.setDimAmount(0.7f);
		CommonUtils.setProgressDialogSize(mProgressDialog, activity);
		// The dialog is shown as soon as the task is constructed, before execute is called.
		mProgressDialog.show();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Result result) {
		mProgressDialog.dismiss();
		super.onPostExecute(result);
	}

}
