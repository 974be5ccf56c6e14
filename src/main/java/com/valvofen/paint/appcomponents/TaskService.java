/*
 * Runs folder, project, save and export jobs one at a time on a private single-thread pool, and
 * every job reports through one shared listener. Jobs arrive in two ways: as intent actions
 * through onStartCommand, or as direct calls from clients bound through the binder. The bound flag
 * and the client count together decide foreground state. Unbinding while counted clients remain
 * shows an indeterminate progress notification so queued work can go on. When the count drops to
 * zero the notification is removed, and if nothing is bound the service also stops. The count
 * changes only through incrementClientCount and decrementClientCount.
 */
package com.valvofen.paint.appcomponents;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.valvofen.paint.model.Folder;
import com.valvofen.paint.model.Project;
import com.valvofen.paint.tasks.CreateFolderTask;
import com.valvofen.paint.tasks.DelegatedTask;
import com.valvofen.paint.tasks.DeleteFolderTask;
import com.valvofen.paint.tasks.DeleteProjectsTask;
import com.valvofen.paint.tasks.DeleteUnconfirmedEditTask;
import com.valvofen.paint.tasks.ExportProjectTask;
import com.valvofen.paint.tasks.PreparedTask;
import com.valvofen.paint.tasks.RenameFolderTask;
import com.valvofen.paint.tasks.RenameProjectTask;
import com.valvofen.paint.tasks.SaveProjectTask;
import com.valvofen.paint.tasks.SubmittedTask;
import com.valvofen.paint.tasks.TaskListener;
import com.valvofen.paint.utils.VersionUtils;
import com.ralrevex.fingerpaintfree.R;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskService extends Service {

	private final TaskServiceBinder binder = new TaskServiceBinder(this);
	private boolean foreground = false;
	private boolean bound = false;
	private int clientCount = 0;
	/**
	 * Holds at most ten waiting jobs. With one job running and ten queued, the executor rejects
	 * any further submission, by default by throwing RejectedExecutionException.
	 */
	private final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>(10);
	/**
	 * Core size zero and maximum one means a single worker is started on demand, so jobs run
	 * strictly in submission order; that worker exits after 15 idle seconds.
	 */
	private final ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, 15, TimeUnit.SECONDS, taskQueue);
	/**
	 * Every job started here is given this same listener, so all completion handling goes through
	 * one object tied to the service.
	 */
	private final TaskListener taskListener = new ServiceTaskListener(this);

	/**
	 * Scales the launcher bitmap to the platform's large notification icon size; getDimension
	 * returns float pixels, which the casts truncate.
	 */
	private Bitmap createLargeIcon() {
		final Resources res = getResources();
		BitmapDrawable bitmapDrawable = (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.ic_launcher);
		Bitmap largeBitmap = bitmapDrawable.getBitmap();
		int height = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
		int width = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
		largeBitmap = Bitmap.createScaledBitmap(largeBitmap, width, height, true);
		return largeBitmap;
	}

	/**
	 * Builds a delete job from intent extras, preferring the project id array over a single
	 * project id. A folder id of -1 means the extra was missing. Returns null when no usable
	 * combination is present, and onStartCommand checks for that before running anything.
	 */
	private DeleteProjectsTask getProjectDeleteTask(Intent intent) {
		DeleteProjectsTask task;
		long folderId = intent.getLongExtra(
				"com.valvofen.paint.appcomponents.SaveService.PROJECT_FOLDER", -1);
		String[] projectIds = intent.getStringArrayExtra(
				"com.valvofen.paint.appcomponents.SaveService.PROJECT_IDS");
		if (projectIds != null && folderId != -1) {
			task = new DeleteProjectsTask(this,
					projectIds, folderId);
		} else {
			String projectId = intent.getStringExtra(
					"com.valvofen.paint.appcomponents.SaveService.PROJECT_ID");
			if (projectId != null && folderId != -1) {
				task = new DeleteProjectsTask(this,
						new String[]{projectId}, folderId);
			} else {
				task = null;
			}
		}
		return task;
	}

	private void startSaveTask(Folder destinationFolder, Project project, int mode) {
		SaveProjectTask saveTask = new SaveProjectTask(this, destinationFolder, project, mode);
		saveTask.setTaskListener(taskListener);
		saveTask.executeOnExecutor(executor);
	}

	final void incrementClientCount() {
		++clientCount;
	}

	/**
	 * Reaching zero (or below) ends foreground mode. While nothing is bound, reaching zero also
	 * asks the service to stop.
	 */
	final void decrementClientCount() {
		--clientCount;
		if (clientCount <= 0) {
			updateForeground(false);
		}
		if (!bound && clientCount <= 0) {
			stopSelf();
		}
	}

	public void startExportTask(Activity activity, Project project) {
		ExportProjectTask task = new ExportProjectTask(activity, project);
		task.setTaskListener(taskListener);
		task.executeOnExecutor(executor);
	}

	public void startExportTask(Activity activity, Project project, Bitmap bitmap) {
		ExportProjectTask task = new ExportProjectTask(activity, project, bitmap);
		task.setTaskListener(taskListener);
		task.executeOnExecutor(executor);
	}

	/**
	 * Uses mode 1 when no preview choice is given; the other overload maps true to 2 and false to
	 * 3, and SaveProjectTask receives the number unchanged.
	 */
	public void startSaveTask(Folder destinationFolder, Project project) {
		startSaveTask(destinationFolder, project, 1);
	}


	public void startSaveTask(Folder destinationFolder, Project project,
	                          boolean savePreview) {
		startSaveTask(destinationFolder, project,
				savePreview ? 2 :
						3);
	}

	/**
	 * The three executeTask overloads do the same thing for three task types: attach the shared
	 * listener and queue the task on the single worker.
	 */
	public void executeTask(PreparedTask task) {
		task.setTaskListener(taskListener);
		task.executeOnExecutor(executor);
	}

	public void executeTask(SubmittedTask task) {
		task.setTaskListener(taskListener);
		task.executeOnExecutor(executor);
	}

	public void executeTask(DelegatedTask task) {
		task.setTaskListener(taskListener);
		task.executeOnExecutor(executor);
	}

	/**
	 * Acts only on a change of state. Entering posts notification id 1 with indeterminate progress
	 * and a content intent that wraps an empty Intent; leaving removes that notification. The
	 * field is written last, so repeated calls with the same value do nothing.
	 */
	public void updateForeground(boolean foreground) {
		if (foreground && !this.foreground) {
			NotificationCompat.Builder notificationBuilder =
					new NotificationCompat.Builder(this);
			Resources res = getResources();
			notificationBuilder.setSmallIcon(R.drawable.ic_notification_small);
			notificationBuilder.setContentTitle(res.getString(R.string.please_wait));
			PendingIntent emptyTarget = PendingIntent
					.getActivity(getApplicationContext(), 1, new Intent(),
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			notificationBuilder.setContentIntent(emptyTarget);
			notificationBuilder.setProgress(0, 0, true);
			Bitmap largeIcon = createLargeIcon();
			notificationBuilder.setLargeIcon(largeIcon);
			// The accent colour is set only on Lollipop or later.
			if (VersionUtils.isLollipopOrLater()) {
				notificationBuilder.setColor(res.getColor(R.color.color_primary));
			}
			startForeground(1, notificationBuilder.build());
		} else if (!foreground && this.foreground) {
			stopForeground(true);
		}
		this.foreground = foreground;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The notification is removed while a client is bound; onUnbind brings it back if counted
		// clients remain.
		bound = true;
		updateForeground(false);
		return binder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onRebind(Intent intent) {
		bound = true;
		updateForeground(false);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unrecognized action starts no job.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.valvofen.paint.action.FOLDER_CREATE".equals(action)) {
				String folderName = intent.getStringExtra(
						"com.valvofen.paint.appcomponents.SaveService.FOLDER_NAME");
				CreateFolderTask task = new CreateFolderTask(this, folderName);
				task.setTaskListener(taskListener);
				task.executeOnExecutor(executor);
			} else if ("com.valvofen.paint.action.FOLDER_DELETE".equals(action)) {
				long folderId = intent.getLongExtra(
						"com.valvofen.paint.appcomponents.SaveService.FOLDER_ID", -1);
				// Folder deletion starts only when a folder id extra was supplied.
				if (folderId != -1) {
					DeleteFolderTask task = new DeleteFolderTask(this, folderId);
					if (task != null) {
						task.setTaskListener(taskListener);
						task.executeOnExecutor(executor);
					}
				}
			} else if ("com.valvofen.paint.action.FOLDER_RENAME".equals(action)) {
				long folderId = intent.getLongExtra(
						"com.valvofen.paint.appcomponents.SaveService.FOLDER_ID", -1);
				String folderName = intent.getStringExtra(
						"com.valvofen.paint.appcomponents.SaveService.FOLDER_NAME");
				RenameFolderTask task = new RenameFolderTask(this, folderId,
						folderName);
				task.setTaskListener(taskListener);
				task.executeOnExecutor(executor);
			} else if ("com.valvofen.paint.action.PROJECT_DELETE".equals(action)) {
				DeleteProjectsTask task = getProjectDeleteTask(intent);
				if (task != null) {
					task.setTaskListener(taskListener);
					task.executeOnExecutor(executor);
				}
			} else if ("com.valvofen.paint.action.PROJECT_DELETE_UNCONFIRMED_EDIT".equals(action)) {
				String projectId = intent.getStringExtra(
						"com.valvofen.paint.appcomponents.SaveService.PROJECT_ID");
				DeleteUnconfirmedEditTask task = new DeleteUnconfirmedEditTask(this, projectId);
				task.setTaskListener(taskListener);
				task.executeOnExecutor(executor);
			} else if ("com.valvofen.paint.action.PROJECT_RENAME".equals(action)) {
				String projectId = intent.getStringExtra(
						"com.valvofen.paint.appcomponents.SaveService.PROJECT_ID");
				String projectName = intent.getStringExtra
						("com.valvofen.paint.appcomponents.SaveService.PROJECT_NAME");
				// Unlike the other folder extras, a missing folder defaults to 1 rather than -1,
				// so the rename always starts.
				long folderId = intent.getLongExtra(
						"com.valvofen.paint.appcomponents.SaveService.PROJECT_FOLDER",
						1L);
				RenameProjectTask task = new RenameProjectTask(this,
						projectId,
						projectName, folderId);
				task.setTaskListener(taskListener);
				task.executeOnExecutor(executor);
			}
		}
		// START_NOT_STICKY: if the process is killed, the system does not recreate the service
		// only to deliver a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		bound = false;
		// The last binding is gone but counted clients remain, so the service goes foreground to
		// let their queued work finish.
		if (clientCount > 0) {
			updateForeground(true);
		}
		// Returning true makes the system call onRebind, not onBind, when a client binds again.
		return true;
	}
}
