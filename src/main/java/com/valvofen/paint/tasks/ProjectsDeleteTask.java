/*
 * Deletes every project in one folder from the database on a background thread, and the folder row
 * too when asked. Once the base onPostExecute has run, it hands itself to the listener.
 */
package com.valvofen.paint.tasks;

import android.app.Activity;

import com.valvofen.paint.database.Database;

public class ProjectsDeleteTask extends ProgressDialogTask<Void, Void, Void> {

	public interface OnDeletedListener {
		void onDeleted(ProjectsDeleteTask task);
	}
	
	private int mFolder;
	private Database mDatabase;
	/**
	 * When true, doInBackground deletes the folder row after deleting its projects.
	 */
	private boolean mDeleteFolderFromDatabase = false;
	private OnDeletedListener mOnDeletedListener;

	public ProjectsDeleteTask(Activity activity) {
		super(activity);
		mDatabase = Database.getInstance(activity);
	}
	
	public void setOnDeletedListener(OnDeletedListener l) {
		this.mOnDeletedListener = l;
	}
	
	public void setFolder(int folder) {
		this.mFolder = folder;
	}

	public int getFolder() {
		return mFolder;
	}	
	
	public void setDeleteFolderFromDatabase(boolean deleteFolderFromDatabase) {
		this.mDeleteFolderFromDatabase = deleteFolderFromDatabase;
	}
	
	public boolean deleteFolderFromDatabase() {
		return mDeleteFolderFromDatabase;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Void... args) {
		mDatabase.deleteProjectsInFolder(mFolder);
		if (mDeleteFolderFromDatabase) {
			mDatabase.deleteFolder(mFolder);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// The listener is optional and receives the task, so it can read getFolder and
		// deleteFolderFromDatabase.
		if (mOnDeletedListener != null) {
			mOnDeletedListener.onDeleted(this);
		}
	}

}
