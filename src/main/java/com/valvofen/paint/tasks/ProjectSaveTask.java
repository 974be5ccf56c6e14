/*
 * Saves the current drawing as a project. executeTask asks the cache writer to finish, and its
 * listener then starts this AsyncTask. doInBackground inserts or updates the database row, then
 * starts two threads that write the "data" file (paths and styles from the session cache) and the
 * "project" file (the background). onPostExecute binds SaveService, which renders and saves the
 * preview through onDone. Three completion flags guarded by mLock (slots 1 and 2 for the writers,
 * slot 0 for the preview) gate the last step, which clears the session cache and ends the dialog
 * on the view's thread; destroy covers an activity that goes away first.
 */
package com.valvofen.paint.tasks;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.IBinder;
import android.util.SparseArray;

import com.valvofen.paint.appcomponents.DrawActivity;
import com.valvofen.paint.appcomponents.SaveService;
import com.valvofen.paint.database.Database;
import com.valvofen.paint.fileutils.FileUtils;
import com.valvofen.paint.fileutils.StorageHelper;
import com.valvofen.paint.projectutils.ProjectCacheWriter;
import com.valvofen.paint.utils.DiskCache;
import com.valvofen.paint.utils.JsonWriter;
import com.valvofen.paint.views.DrawingView;
import com.ralrevex.fingerpaintfree.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;

public class ProjectSaveTask extends ProgressDialogTask<Void, Void, Void> implements SaveService.OnDoneListener {

	/**
	 * One completion flag per job; flags are set but never reset.
	 */
	private class TaskThreadResult {
		boolean taskCompleted = false;
	}
	
    /**
     * Every use goes through getActivity and checks for null, because the activity may already be
     * gone.
     */
    private WeakReference<DrawActivity> mWeakActivity;
	private Database mDatabase;
	private String mProjectId;
	private String mProjectTitle;
	private int mProjectFolder;
	private int mOrientation;
	private String mProjectSessionId;
	private String mBackgroundType;
	private int mBackgroundColor;
	private ProjectCacheWriter mCacheWriter;
    private int mMode;
    
    private File mProjectDir;
    
    private Object mLock = new Object();
    
    /** Finish state of each saving task, by position. */
    private TaskThreadResult[] mThreadsFinishStatus = {
    		new TaskThreadResult(),
    		new TaskThreadResult(),
    		new TaskThreadResult()
    };
    
    /** Service that saves the project preview image */
    private SaveService mSaveService;
    /**
     * True when bindService returned false; slot 0 is then marked done at once, and the final step
     * writes preview_saved as 1.
     */
    private boolean mConnectionError = false;
	private boolean mBound = false;
	
	/**
	 * Set only in the final posted step; destroy reads it to decide whether it must finish the
	 * save bookkeeping itself.
	 */
	private boolean mFinishedNormally = false;

	/**
	 * Registers this task for onDone unless the bind was already reported as failed; in that case
	 * the late connection is unbound right away.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			mBound = true;
		    mSaveService = ((SaveService.ServiceBinder) binder)
		    		.getService();
		    if (!mConnectionError) {
		    	mSaveService.setOnDoneListener(ProjectSaveTask.this);
			} else {
				DrawActivity a = getActivity();
				if (a != null) {
					a.unbindService(mServiceConnection);
					mBound = false;					
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
		    mBound = false;
		}
	};
 
    /**
     * The AsyncTask is started only after the cache writer reports that it has finished.
     */
    private ProjectCacheWriter.OnFinishListener mOnFinishListener = new ProjectCacheWriter.OnFinishListener() {

		@Override
		public void onFinish() {
			ProjectSaveTask.this.execute();
		}
	};

    
    /**
     * Session id, orientation and background are read once here; the color is read only for the
     * color type and is otherwise 0.
     */
    public ProjectSaveTask(DrawActivity a) {
		super(a, a.getResources().getString(R.string.saving_project));
		mWeakActivity = new WeakReference<DrawActivity>(a);
		DrawingView view = a.getDrawingView();
		mDatabase = Database.getInstance(a);
		mProjectSessionId = a.getSessionId();
		mOrientation = a.getRequestedOrientation();		
		mBackgroundType = view.getBackgroundType();
		if ("bg_type_color".equals(mBackgroundType)) {
			mBackgroundColor = view.getBackgroundColor();			
		}
	}

    private DrawActivity getActivity() {
    	return mWeakActivity.get();
    }
    
    private DrawingView getDrawingView() {
    	DrawActivity a = getActivity();
    	return a != null ? a.getDrawingView() : null;
    }
    
	/**
	 * These setters must be called before executeTask; mProjectId is read from onPreExecute
	 * onward.
	 */
	public void setProjectFolder(int projectFolder) {
		this.mProjectFolder = projectFolder;
	}

	public void setProjectId(String projectId) {
		this.mProjectId = projectId;
	}

	public void setProjectTitle(String projectTitle) {
		this.mProjectTitle = projectTitle;
	}
	
	public void setCacheWriter(ProjectCacheWriter cacheWriter) {
		this.mCacheWriter = cacheWriter;
	}

	public void setMode(int mode) {
		this.mMode = mode;
	}
	
	public void executeTask() {
		mCacheWriter.setOnFinishListener(mOnFinishListener);
		mCacheWriter.requestFinish();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The directory is resolved before doInBackground, so both writer threads share the same
		// File.
		mProjectDir = FileUtils.checkDir(StorageHelper.getProjectDir(mProjectId));
	}

	@Override
	protected Void doInBackground(Void... args) {
		long timestamp = System.currentTimeMillis();
		// MODE_CREATE_NEW inserts a new row. Otherwise the existing row is updated, and the old preview and
		// disk cache entries are dropped.
		if (mMode == DrawActivity.MODE_CREATE_NEW) {
			// Add new entry
			mDatabase.insertProjects(
					mProjectId,
					mProjectTitle,
					timestamp,
					mProjectFolder,
					mOrientation);
		} else {
			// Remove previous preview if exists
			File previewFile = StorageHelper.getProjectPreviewFile(mProjectId);
			if (previewFile.exists()) {
				previewFile.delete();
			}
			
			// Existing projects are updated by row id: the preview flag goes to 0 because the old
			// preview file was just deleted, and the date is set to this save's timestamp.
			int rowId = mDatabase.projectIdToRowId(mProjectId);
			mDatabase.updateProjectField("preview_saved", 0L, rowId);
			mDatabase.updateProjectField("date", timestamp, rowId);

			// Remove cached entries of this project
			DiskCache diskCache = DiskCache.getInstance();
			diskCache.removeEntry(mProjectId, Configuration.ORIENTATION_PORTRAIT);
			diskCache.removeEntry(mProjectId, Configuration.ORIENTATION_LANDSCAPE);
		}
		// The two writers run on plain threads, and doInBackground returns without waiting, so
		// onPostExecute and the preview may start before the files are written.
		startTaskThread(new Runnable() {
			@Override
			public void run() {
				try {
					writePathAndStyle();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Slot 1 is marked even after an IOException, so a failed write can't block the
				// final step.
				setFinishedAndCheckTaskForFinish(1);
			}
		});
		
		startTaskThread(new Runnable() {
			@Override
			public void run() {
				try {
					writeProjectFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
				setFinishedAndCheckTaskForFinish(2);
			}
		});
		return null;
	}
	
	@Override
	protected void onPostExecute(Void v) {
		DrawActivity a = getActivity();
		if (a != null && !a.destroyed()) {
			// Bind service to safely handle preview saving
			Intent intent = new Intent(a, SaveService.class);
			a.startService(intent);
			// If the activity is null or destroyed, nothing here marks slot 0, and the final step
			// never runs; destroy then sets preview_saved and ends the dialog.
			mConnectionError = !a.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
			if (mConnectionError) {
				setFinishedAndCheckTaskForFinish(0);
			} else {
				// Set before onServiceConnected arrives, so destroy can unbind a connection that
				// is still pending.
				mBound = true;
			}
		}
		
	}

	private void startTaskThread(Runnable r) {
		new Thread(r).start();
	}	
	
	/**
	 * Each caller sets its own slot under the lock; only a caller that finds all three flags true
	 * goes on to the final step.
	 */
	private void setFinishedAndCheckTaskForFinish(int positionToSet) {
		synchronized (mLock) {
			// Mark task in position as finished
			mThreadsFinishStatus[positionToSet].taskCompleted = true;

			// Check if every thread has notified that it
			// has finished
			for (TaskThreadResult result : mThreadsFinishStatus) {
				if (!result.taskCompleted) {
					return;
				}
			}
			// Clearing the cache runs on a new thread, because callers may be on the view's
			// thread; the last step is posted back to the view, and if there is no view
			// mFinishedNormally stays false.
			startTaskThread(new Runnable() {
				@Override
				public void run() {
					Database.Cache cache = mDatabase.getCache();
					cache.clear();
					
					final DrawingView view = getDrawingView();
					if (view != null) {
						view.post(new Runnable() {
							@Override
							public void run() {
								mFinishedNormally = true;
								// With no preview service, preview_saved is set to 1, the same
								// value destroy writes when the preview step did not run.
								if (mConnectionError) {
									mDatabase.updateProjectField("preview_saved",
										1,
										mProjectId);
								}
								// Calls the base onPostExecute, which this class's own
								// onPostExecute skips, only once all three jobs have reported.
								ProjectSaveTask.super.onPostExecute(null);
							}
						});
					}
				}
			});
		}
	}

	/**
	 * Writes background_type and then background_color, the positional order ProjectLoaderTask
	 * reads; for an image background it copies the temp background file into the project
	 * directory. IOExceptions in the body are printed, not thrown.
	 */
	private void writeProjectFile() throws IOException {
		File dataFile = FileUtils.recreateFile(mProjectDir, "project");
		JsonWriter writer = null;
		try {
			writer = createJsonWriter(dataFile);
			
			writer.beginObject();
			writer.name("background_type").value(mBackgroundType);
			
			if ("bg_type_color".equals(mBackgroundType)) {
				writer.name("background_color").value(mBackgroundColor);
			} else if ("bg_type_image".equals(mBackgroundType)) {
				File backgroundFile = StorageHelper.getProjectTempBackgroundFile();
				if (backgroundFile.exists()) {
					File newBackgroundFile = new File(mProjectDir, "background");
					FileUtils.copyFile(backgroundFile, newBackgroundFile, true);
				}				
			}
			writer.endObject();

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				try {
					writer.flush();
				} catch (IOException e) {
				}
				try {
					writer.close();
				} catch (IOException e) {
				}
			}
		}
	}	
	
	/**
	 * Walks the session's cache rows in order and buffers style rows in a SparseArray keyed by
	 * action, so only the latest value of each style type survives until the next enabled path.
	 * Example: color A, color B, disabled path, width W, enabled path gives the buffered color B
	 * and width W (in ascending key order), then the path. Disabled paths are dropped, along with
	 * any style rows after the last enabled path.
	 */
	private void writePathAndStyle() throws IOException {
		File dataFile = FileUtils.recreateFile(mProjectDir, "data");
		JsonWriter writer = null;
		Cursor cursor = null;
		try {
			writer = createJsonWriter(dataFile);
			writer.beginArray();
			Database.Cache cache = mDatabase.getCache();
			cursor = cache.getCursor(mProjectSessionId);
			boolean hasFirst = cursor.moveToFirst();
			int columnEnabled = -1;
			int columnAction = -1;
			int dataColumn = -1;
			// Column indexes are looked up only when a first row exists; an empty cursor skips the
			// loop and writes an empty array.
			if (hasFirst) {
				columnEnabled = cursor.getColumnIndex("entry_enabled");
				columnAction = cursor.getColumnIndex("entry_type");
				dataColumn = cursor.getColumnIndex("entry_data");
			}
			int enabled;
			int action;
			SparseArray<String> styles = new SparseArray<String>();
			while (hasFirst) {
				action = cursor.getInt(columnAction);
				switch (action) {
				case Database.Cache.ET_PATH:
					enabled = cursor.getInt(columnEnabled);
					
					// Write pending style changes, then the path itself
					if (enabled == 1) {
						int len = styles.size();
						for (int i = 0; i < len; ++i) {
							int key = styles.keyAt(i);
							String styleData = styles.get(key);
							writer.value(String.valueOf(key) + " " + styleData);
						}
						styles.clear();
						// Writes "<action> <data>", the form ProjectLoaderTask splits with
						// substring.
						writer.value(String.valueOf(action) + " " + cursor.getString(dataColumn));
					}
					break;
				default:
					styles.put(action, cursor.getString(dataColumn));
					break;
				}
				hasFirst = cursor.moveToNext();
			}
			
			writer.endArray();

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				try {
					writer.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Lenient UTF-8 writer with a one-space indent; the caller must flush and close it.
	 */
	private JsonWriter createJsonWriter(File dataFile)
			throws UnsupportedEncodingException, FileNotFoundException {
		JsonWriter writer;
		writer = new JsonWriter(new OutputStreamWriter(
				new FileOutputStream(dataFile), "UTF-8"));
		writer.setIndent(" ");
		writer.setLenient(true);
		return writer;
	}

	
	/**
	 * Unbinds if still bound; if the final step never ran, marks preview_saved as 1 and ends the
	 * dialog through the base onPostExecute.
	 */
	public void destroy() {
		if (mBound) {
	    	Activity a = getActivity();
	    	if (a != null) {
	    		try {
					a.unbindService(mServiceConnection);
				} catch (Exception e) {
					e.printStackTrace();
				}
	    	}
		}
		// Activity destroyed before project saved properly
		// and didn't start saving preview image - need to update database
		if (!mFinishedNormally) {
			mDatabase.updateProjectField("preview_saved",
					1,
					mProjectId);			
			super.onPostExecute(null);			
		}
	}

	/**
	 * Called when service has finished working
	 */
	@Override
	public void onDone() {
		DrawActivity a = getActivity();
		if (a == null) {
			return;
		}
		
		DrawingView v = a.getDrawingView();
		
		// Get cache for saving preview
		Bitmap bitmap = v.getServiceBitmap();
		// The service bitmap is cleared to transparent before the view's drawing cache is drawn
		// onto it, so the preview has no stale pixels; the view's own cache is recycled
		// afterwards.
		Canvas canvas = new Canvas(bitmap);
		// Make background transparent
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		v.getDrawingCache(canvas, false);
		// Not needed anymore
		v.recycle();
		
        // Make service foreground if needed
        boolean needUnforeground = !mSaveService.isForeground();
        // The service is made foreground only when it is not already.
        if (needUnforeground) {
        	mSaveService.setServiceForeground(true);
        }

		// Call save function
		mSaveService.saveProjectPreview(bitmap, mProjectId);
		
		// Slot 0 is marked on the view's thread after saveProjectPreview returns.
		v.post(new Runnable() {
			@Override
			public void run() {
				setFinishedAndCheckTaskForFinish(0);
			}
		});
		
		try {
			a.unbindService(mServiceConnection);
		} catch (Exception e) {
			e.printStackTrace();
		}
		mBound = false;
	}

	/**
	 * Counts as destroyed when the activity has been collected or reports itself destroyed.
	 */
	@Override
	public boolean isDestroyed() {
		DrawActivity a = getActivity();
		return a == null || a.destroyed();
	}
}
