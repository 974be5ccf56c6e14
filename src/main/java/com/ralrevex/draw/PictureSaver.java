/*
 * Saves the current drawing as a PNG in the pictures folder and records it in the database on a
 * background thread, showing a spinner that cannot be cancelled until it finishes. The constructor
 * opens the database. setPictureName and setCurrentFolder must be called before execute so the
 * record gets their values. On success the hosting activity finishes with RESULT_OK.
 */
package com.ralrevex.draw;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;

import com.valvofen.views.DrawingView;
import com.ralrevex.fingerpaintfree.DataBase;
import com.ralrevex.fingerpaintfree.FileManager;
import com.ralrevex.fingerpaintfree.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PictureSaver extends AsyncTask<Void, Void, Boolean> {

	private DataBase mDataBase;
	private String mPictureName = "";
	private ProgressDialog mProgressDialog;
	private DrawActivity mDrawActivity;
	/**
	 * Stays at folder 1 when setCurrentFolder is not called.
	 */
	private int mCurrentFolder = 1;

	public PictureSaver(DrawActivity drawActivity) {
		mDrawActivity = drawActivity;
		mDataBase = new DataBase(drawActivity);
		mDataBase.open();
	}

	public void setCurrentFolder(int currentFolder) {
		mCurrentFolder = currentFolder;
	}

	public void setPictureName(String pictureName) {
		mPictureName = pictureName;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		mProgressDialog = new ProgressDialog(mDrawActivity);
		mProgressDialog.setMessage(mDrawActivity.getResources().getString(
				R.string.saving));
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		DrawingView drawingSurface = mDrawActivity.getDrawingView();
		Bitmap imageToSave = Bitmap.createBitmap(drawingSurface.getWidth(),
				drawingSurface.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(imageToSave);

		// The drawing view renders into the canvas backed by imageToSave, which has the view's
		// size.
		drawingSurface.getDrawingCache(canvas, false);
		try {

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			imageToSave.compress(Bitmap.CompressFormat.PNG, 100, bytes);

			byte[] bitmapdata = bytes.toByteArray();

			// The file name is the current timestamp followed by the last picture id, with no
			// extension.
			File imageFile = new File(FileManager.getFullPicturesFolder(),
					getCurrentDate() + mDataBase.getLastPicturesId());
			imageFile.createNewFile();
			FileOutputStream fos = new FileOutputStream(imageFile);
			try {
				fos.write(bitmapdata);
			} finally {
				fos.close();
			}
			fos.flush();
			addToDataBase(imageFile.getAbsolutePath());

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);

		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}

		// If saving failed the activity stays open; otherwise it reports RESULT_OK and finishes.
		if (!result) {
			return;
		}
		mDrawActivity.setResult(Activity.RESULT_OK);
		mDrawActivity.finish();
		mDrawActivity.overridePendingTransition(0, R.anim.activity_out);
	}

	private void addToDataBase(String imagePath) {

		mDataBase.insertPicture(mPictureName, imagePath, getCurrentDate(),
				mCurrentFolder, 0);

	}

	/**
	 * The pattern runs seconds, minutes, hours, day, month, year, and Locale.US keeps the digits
	 * ASCII. It is called once for the file name and again for the record, so the two values can
	 * differ if a second passes between the calls.
	 */
	private String getCurrentDate() {
		return new SimpleDateFormat("ssmmHHddMMyyyy", Locale.US)
				.format(new Date());
	}

}
