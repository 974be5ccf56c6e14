/*
 * Saves the current drawing through PictureSaver on a background thread, then records the picture
 * name, the returned path and the current date in PaintDataBase. Back on the UI thread it sets
 * RESULT_OK, dismisses the spinner, and finishes the activity with an exit animation.
 */
package com.ralrevex.draw;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;

import com.ralrevex.fingerpaintfree.DateManager;
import com.ralrevex.fingerpaintfree.PaintDataBase;
import com.ralrevex.fingerpaintfree.R;

public class SavePicture extends AsyncTask<Void, Void, Boolean> {

	DrawingActivity mActivity;
	String path = null;
	PictureSaver picSaver;

	String pictureName = "";
	ProgressDialog mProgressDialog = null;

	public SavePicture(DrawingActivity activity, String pictureName) {
		this.mActivity = activity;
		this.pictureName = pictureName;
		picSaver = new PictureSaver(activity, pictureName);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mProgressDialog = new ProgressDialog(mActivity);
		String saving = mActivity.getResources().getString(R.string.saving);
		mProgressDialog.setMessage(saving);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// The path must be stored before addToDataBase runs, because the database row reads it.
		path = picSaver.savePicture();
		addToDataBase();
		// The result is always true and is not checked in onPostExecute.
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		Intent intent = new Intent();
		mActivity.setResult(Activity.RESULT_OK, intent);
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		mActivity.finish();
		mActivity.overridePendingTransition(0, R.anim.paint_activity_out);
	}

	public void addToDataBase() {
		PaintDataBase dataBase = new PaintDataBase(mActivity);
		DateManager dateManager = new DateManager();
		dataBase.insertPaint(pictureName, path, dateManager.getCurrentDate());
	}

}
