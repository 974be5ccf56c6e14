/*
 * Copies a project's preview image into the shared directory, under a name built from the title
 * and the preview's file name, then sends a share intent with the copy's file Uri.
 */
package com.valvofen.paint.tasks;

import android.app.Activity;
import android.net.Uri;

import com.valvofen.paint.fileutils.FileUtils;
import com.valvofen.paint.fileutils.StorageHelper;
import com.valvofen.paint.utils.Utils;

import java.io.File;

public class ShareTask extends ProgressDialogTask<Void, Void, Uri> {

	private Activity mActivity;
	private String mProjectTitle;
	private String mProjectId;

	public ShareTask(Activity activity, String projectTitle, String projectId) {
		super(activity);
		this.mActivity = activity;
		this.mProjectTitle = projectTitle;
		this.mProjectId = projectId;
	}

	@Override
	protected Uri doInBackground(Void... args) {
		// Stays null when no preview exists or the copy throws; onPostExecute then sends nothing.
		Uri resultUri = null;
		try {
			File file = StorageHelper.getProjectPreviewFile(mProjectId);
			if (file.exists()) {
				File newFile = new File(StorageHelper.getSharedDir(), 
						String.format("%s_%s.png", mProjectTitle, file.getName()));
				FileUtils.copyFile(file, newFile, false);
				resultUri = Uri.fromFile(newFile);
			}
		} catch (Exception e) {			
 			e.printStackTrace();
		}
		return resultUri;
	}

	@Override
	protected void onPostExecute(Uri resultUri) {
		super.onPostExecute(resultUri);
		if (resultUri != null) {
			Utils.sendShareIntent(mActivity, resultUri);	
		}
	}
}
