/*
 * Renders the drawing view into its service bitmap during construction, writes it to a .png file
 * in the shared directory in the background, then sends a share intent with that file's Uri. The
 * name is the project id plus .png, with a counter suffix such as id(1).png or id(2).png while a
 * file of that name exists. If saving throws, Uri.EMPTY is shared.
 */
package com.valvofen.paint.tasks;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;

import com.valvofen.paint.appcomponents.DrawActivity;
import com.valvofen.paint.fileutils.StorageHelper;
import com.valvofen.paint.utils.BitmapUtils;
import com.valvofen.paint.utils.Utils;

import java.io.File;

public class DrawActivityShareTask extends ProgressDialogTask<Void, Void, Uri> {

	private File mFile;
	private DrawActivity mActivity;
	private Bitmap mBitmap;

	public DrawActivityShareTask(DrawActivity activity) {
		super(activity);
		mActivity = activity;
		// Rendering runs in the constructor, on the creating thread, before execute is called.
		saveBitmap();
	}

	private void saveBitmap() {
		mFile = new File(StorageHelper.getSharedDir(), mActivity.getProjectId() + ".png");
		for (int i = 1; mFile.exists(); ++i) {
			mFile = new File(StorageHelper.getSharedDir(), new StringBuilder().append(mActivity.getProjectId()).append("(").append(String.valueOf(i)).append(")").append(".png")
					.toString());
		}
		mBitmap = mActivity.getDrawingView().getServiceBitmap();
		Canvas c = new Canvas(mBitmap);
		// Clearing to transparent in SRC mode replaces leftover pixels, so only the current
		// drawing remains in the reused bitmap.
		c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
		mActivity.getDrawingView().getDrawingCache(c, false);
	}

	@Override
	protected Uri doInBackground(Void... params) {
		Uri uri = null;
		try {
			BitmapUtils.saveBitmapToFile(mBitmap, mFile);
			uri = Uri.fromFile(mFile);
		} catch (Exception e) {
			e.printStackTrace();
			uri = Uri.EMPTY;
		}
		return uri;
	}

	@Override
	protected void onPostExecute(Uri result) {
		super.onPostExecute(result);
		Utils.sendShareIntent(mActivity, result);
	}

}
