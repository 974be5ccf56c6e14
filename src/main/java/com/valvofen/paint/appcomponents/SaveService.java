/*
 * Runs as a foreground service that writes one project's preview bitmap to that project's
 * directory on a worker thread, marks the preview saved in the database and broadcasts
 * PREVIEW_SAVED with the project id. The worker then posts CHECK_FOR_STOP to a handler, which
 * clears the running job and either calls the registered OnDoneListener or leaves the foreground
 * and stops. mSaveRunnable and mOnDoneListener are shared by callers, the worker and the handler,
 * and are read and changed under mLock. Only one save runs at a time, and a request made while one
 * is running is dropped.
 */
package com.valvofen.paint.appcomponents;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.valvofen.paint.database.DBConstants;
import com.valvofen.paint.database.Database;
import com.valvofen.paint.fileutils.StorageHelper;
import com.valvofen.paint.utils.BitmapUtils;
import com.valvofen.paint.utils.Utils;
import com.ralrevex.fingerpaintfree.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class SaveService extends Service {

	public static final String PROJECT_ID = "project_id";
	public static final String PREVIEW_SAVED =
			"com.valvofen.paint.appcomponents.ProjectPreviewSaveService.PreviewSaved";
	/**
	 * Serves both as the handler's message code and as the foreground notification id.
	 */
	private static final int CHECK_FOR_STOP = 1;
	private ServiceHandler mHandler;
	/**
	 * Held weakly so a pending save does not keep the listener alive; it is set only while a save
	 * is running.
	 */
	private WeakReference<OnDoneListener> mOnDoneListener;
	
	private ServiceBinder mBinder = new ServiceBinder();
	/**
	 * The handler reads this to decide whether the service may stop itself once a save finishes.
	 */
	private boolean mBoundToActivity = false;
	private boolean mServiceForeground = false;
	private SaveRunnable mSaveRunnable;
	private Object mLock = new Object();
	
	public SaveService(){
		// The handler is built in the constructor, so it runs on the looper of the thread that
		// creates the service, which is the main thread for a service the framework creates.
		mHandler = new ServiceHandler(this);
	}

	@Override
	public void onCreate() {
		setServiceForeground(true);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If the process is killed, the system does not restart the service.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		synchronized (mLock) {
			if (mOnDoneListener != null) {
				mOnDoneListener.clear();
				mOnDoneListener = null;
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		mBoundToActivity = true;
		return mBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		mBoundToActivity = true;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		mBoundToActivity = false;
		return false;
	}

	//------------------------- public methods -------------------------
	public void setOnDoneListener(OnDoneListener listener) {
		// With no save running, the listener is called at once on the caller's thread while the
		// lock is still held, and any stale reference is dropped. Otherwise it is kept weakly for
		// the handler to call after the save.
		synchronized (mLock) {
			if (mSaveRunnable == null) {
				listener.onDone();
				if (mOnDoneListener != null) {
					mOnDoneListener.clear();
					mOnDoneListener = null;
				}
			} else {
				mOnDoneListener = new WeakReference<OnDoneListener>(listener);
			}
		}
	}

	public void saveProjectPreview(Bitmap bitmap, String projectId) {
		synchronized (mLock) {
			if (mSaveRunnable == null) {
				// The runnable takes over the bitmap and recycles it once it is written, so the
				// caller must not draw or recycle it afterwards.
				mSaveRunnable = new SaveRunnable(bitmap, projectId, this);
				new Thread(mSaveRunnable).start();
			}
		}
	}

	public Object getLock() {
		return mLock;
	}

	public boolean isBoundToActivity() {
		return mBoundToActivity;
	}

	public boolean isForeground() {
		return mServiceForeground;
	}

	public void setServiceForeground(boolean foreground) {
		// The notification is built only on a change from background to foreground, so calling
		// with true twice keeps the first notification.
		if (foreground && !mServiceForeground) {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
			Resources res = getResources();
			builder.setSmallIcon(R.drawable.ic_notification_small);
			builder.setContentTitle(res.getString(R.string.saving_project) + "...");
			
			PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 1, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			
			builder.setContentIntent(contentIntent);
			// Max and progress of 0 with indeterminate set give an endless bar, since the save
			// reports no progress.
			builder.setProgress(0, 0, true);
			
			if (Utils.hasHoneycomb()) {
				builder.setLargeIcon(getLargeIcon());
			}
			
			if (Utils.hasLollipop()) {
				builder.setColor(res.getColor(R.color.color_primary));
			}
			
			startForeground(CHECK_FOR_STOP, builder.build());
		} else if (!foreground && mServiceForeground) {
			stopForeground(true);
		}
		mServiceForeground = foreground;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private Bitmap getLargeIcon() {
		Resources res = getResources();
		// A separately decoded copy, so recycling it below leaves the cached launcher bitmap intact.
		Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.ic_launcher);
		int largeIconHeight = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
		int largeIconWidth = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
		// Scaled to the system large-icon size.
		Bitmap largeIcon = Bitmap.createScaledBitmap(bitmap, largeIconWidth, largeIconHeight, true);
		// createScaledBitmap can return the same object when the size already matches, so the
		// source is recycled only when a new bitmap was made.
		if (largeIcon != bitmap) {
			bitmap.recycle();
		}
		return largeIcon;
	}

	/**
	 * This is not synchronized itself; the handler calls it and the accessors below while holding
	 * getLock().
	 */
	public void clearSaveRunnable() {
		mSaveRunnable = null;
	}

	public SaveRunnable getSaveRunnable() {
		return mSaveRunnable;
	}

	public WeakReference<OnDoneListener> getOnDoneListener() {
		return mOnDoneListener;
	}

	public void clearOnDoneListener() {
		if (mOnDoneListener != null) {
			mOnDoneListener.clear();
		}
		mOnDoneListener = null;
	}

	//-------------------- SaveRunnable ----------------------
	private class SaveRunnable implements Runnable {

		private String mProjectId;
		private Bitmap mBitmap;
		private Database mDatabase;
		
		public SaveRunnable(Bitmap bitmap, String projectId, Context context) {
			mBitmap = bitmap;
			mProjectId = projectId;
			mDatabase = Database.getInstance(context);
		}
		
		@Override
		public void run() {
			// Writing to a temp file and then renaming means "preview" is replaced only by a fully
			// written file. A failed write or rename deletes the temp file and leaves any older
			// preview in place.
			File temp = new File(StorageHelper.getProjectDir(mProjectId), "temp_preview");
			try {
				BitmapUtils.saveBitmapToFile(mBitmap, temp);
				mBitmap.recycle();
				mBitmap = null;
				File previewFile = new File(StorageHelper.getProjectDir(mProjectId), "preview");
				boolean couldRename = temp.renameTo(previewFile);
				if (!couldRename) {
					temp.delete();
				}
			} catch (IOException e) {
				e.printStackTrace();
				temp.delete();
			} finally {
				// This runs on success and failure alike: the flag is set to 1, the broadcast goes
				// out and the handler is asked to check for stopping.
				mDatabase.updateProjectField(DBConstants.V3.KEY_PREVIEW_SAVED, 1, mProjectId);
				Intent i = new Intent(PREVIEW_SAVED);
				i.putExtra(PROJECT_ID, mProjectId);
				sendBroadcast(i);
				synchronized (mLock) {
					mHandler.sendEmptyMessage(CHECK_FOR_STOP);
				}
			}
		}
		
	}

	//---------------------------- ServiceHandler ----------------------------------
	private static class ServiceHandler extends Handler {

		/**
		 * Held weakly so queued messages do not keep the service alive; a message that arrives
		 * after it is collected is ignored.
		 */
		private final WeakReference<SaveService> mService;
		
		public ServiceHandler(SaveService service) {
			mService = new WeakReference<SaveService>(service);
		}
		
		@Override
		public void handleMessage(Message msg) {
			SaveService service = mService.get();
			if (service != null) {
				switch(msg.what){
				case CHECK_FOR_STOP:
					synchronized (service.getLock()) {
						// Clearing this first lets a new saveProjectPreview start as soon as this
						// message is handled.
						service.clearSaveRunnable();
						WeakReference<OnDoneListener> listenerRef = service.getOnDoneListener();
						if (listenerRef == null) {
							// Nobody is waiting, so the service leaves the foreground but stops
							// only when no activity is bound.
							service.setServiceForeground(false);
							if (!service.isBoundToActivity()) {
								service.stopSelf();
							}
						} else {
							OnDoneListener listener = listenerRef.get();
							// The reference is dropped before onDone, so each listener is called
							// at most once per save.
							service.clearOnDoneListener();
							if (listener == null || listener.isDestroyed()) {
								service.setServiceForeground(false);
								// The waiting owner is gone or destroyed, so the service leaves
								// the foreground and asks to stop even if it is still bound.
								service.stopSelf();
							} else {
								listener.onDone();
							}
						}
					}
					break;
				}
			}
		}
	}
	//------------------------------ Service Binder -------------------------------------
	public class ServiceBinder extends Binder {
		public SaveService getService() {
			// Returns the outer instance, so a client in the same process can call its public
			// methods directly.
			return SaveService.this;
		}
	}
	//------------------------------ Listener ---------------------------------------
	public interface OnDoneListener {
		/**
		 * Lets the handler skip a listener whose owner has already been destroyed.
		 */
		public boolean isDestroyed();
		public void onDone();
	}

}
