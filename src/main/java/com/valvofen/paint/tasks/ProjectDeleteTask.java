package com.valvofen.paint.tasks;

import android.app.Activity;

import com.valvofen.paint.database.Database;

/**
 * Asynchronously deletes project
 * 
 */
public class ProjectDeleteTask extends ProgressDialogTask<Void, Void, Void> {

	private OnProjectDeletedListener mOnDeletedListener;
	private Database mDatabase;
	/**
	 * Stays 0 if setRowId is never called.
	 */
	private int mRowId;

	/**
	 * Initializes {@link ProjectDeleteTask}
	 * 
	 * @param activity
	 *            activity that will host the progress dialog
	 */
	public ProjectDeleteTask(Activity activity) {
		super(activity);
		mDatabase = Database.getInstance(activity);
	}

	/**
	 * Sets listener that will be notified when project is deleted
	 * 
	 * @param listener
	 *            {@link OnProjectDeletedListener}
	 */
	public void setOnDeletedListener(OnProjectDeletedListener listener) {
		mOnDeletedListener = listener;
	}

	/**
	 * Sets id of project to delete
	 * 
	 * @param rowId
	 */
	public void setRowId(int rowId) {
		mRowId = rowId;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Runs on the background thread while the non-cancelable dialog blocks the user.
		mDatabase.deleteProject(mRowId);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (mOnDeletedListener != null) {
			// Called after the dialog is dismissed and the TaskListener notified. It passes this
			// task so the listener knows which delete finished.
			mOnDeletedListener.onProjectDeleted(this);
		}
	}

	/**
	 * Interface that will be notified when task is finished
	 * 
	 */
	public interface OnProjectDeletedListener {

		/**
		 * Invoked when project is deleted
		 * 
		 * @param task
		 *            {@link ProjectDeleteTask} that deleted the project
		 */
		public void onProjectDeleted(ProjectDeleteTask task);
	}
}
