/*
 * Saves the drawing off the UI thread. It shows progress, writes the PNG through PictureSaver and
 * records name, path and date in PaintDataBase. On success it returns RESULT_OK and closes the
 * drawing screen with its exit animation; on failure it only hides progress.
 */
package com.ralrevex.DrawingClasses;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import com.ralrevex.fingerpaintfree.GetCurrentDate;
import com.ralrevex.fingerpaintfree.PaintDataBase;
import com.ralrevex.fingerpaintfree.R;

public class SavePicture extends AsyncTask<Void, Void, Boolean> {

	DrawingActivity activity;
	PictureSaver picSaver;

	String path = null;

	public SavePicture(DrawingActivity activity) {
		this.activity = activity;
		picSaver = new PictureSaver(activity);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		activity.findViewById(R.id.progress).setVisibility(View.VISIBLE);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// path is null if writing failed; then nothing is stored and the screen stays open.
		path = picSaver.savePicture();
		if (path == null)
			return false;
		addToDataBase();
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if (!result) {
			activity.findViewById(R.id.progress).setVisibility(View.GONE);
			return;
		}

		// The caller receives RESULT_OK with an empty intent; the new entry has already been
		// stored.
		activity.setResult(Activity.RESULT_OK, new Intent());
		
		activity.finish();
		activity.overridePendingTransition(0, R.anim.paint_activity_out);
	}

	public void addToDataBase() {

		PaintDataBase dataBase = new PaintDataBase(activity);
		// The title is pictureName as confirmed in the save dialog.
		dataBase.insertPaint(activity.pictureName, path,
				new GetCurrentDate().getCurrentDate());
	}
}
