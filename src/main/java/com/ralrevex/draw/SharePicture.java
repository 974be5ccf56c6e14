/*
 * Writes the picture under the my_picture string name through PictureSaver on a background thread.
 * On the UI thread it builds an image ACTION_SEND intent and opens a chooser for it with request
 * code 3.
 */
package com.ralrevex.draw;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.ralrevex.fingerpaintfree.R;

public class SharePicture extends AsyncTask<Void, Void, String> {
	
	DrawingActivity activity;
	PictureSaver picSaver;
	ProgressDialog pd;
	
	public SharePicture(DrawingActivity activity) {
		this.activity = activity;
		String pictureName = activity.getResources().getString(R.string.my_picture);
		picSaver = new PictureSaver(activity, pictureName);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pd = new ProgressDialog(activity);
		pd.setMessage(activity.getResources().getString(
				R.string.please_wait));
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setCancelable(false);
		pd.show();
	}
	
	@Override
	protected String doInBackground(Void... params) {
		return picSaver.savePictureToShare();
	}
	
	@Override
	protected void onPostExecute(String path) {
		super.onPostExecute(path);
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/*");
		// The saved path is turned into a file-scheme URI for the receiving app.
		share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
		pd.dismiss();
		activity.startActivityForResult(Intent.createChooser(share, activity
				.getResources().getString(R.string.share_via)), 3);
	}
}
