/*
 * Queues cache writes from callers and applies them to the database cache on one background
 * thread, which the constructor starts. writeEntry and setEntryEnabled add tasks to a shared list
 * under mLock and wake the thread if it is waiting. The thread takes tasks in arrival order and
 * writes them outside the lock. requestFinish makes the thread stop once the list is empty, and it
 * posts a message so that the listener's onFinish runs through the Handler. Each write uses the
 * session id that is current when the write runs.
 */
package com.valvofen.paint.projectutils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.valvofen.paint.database.Database;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ProjectCacheWriter {

	private Database.Cache mCache;
	
	/**
	 * Guards mTasksList, mThreadIsWaiting, mFinishIsRequested and mFinishMessageHandler, and is
	 * also the monitor that the writer thread waits on.
	 */
	private Object mLock = new Object();
	
	/**
	 * Holds CacheTask and EnabilityCacheTask objects in arrival order; index 0 is taken next.
	 */
	private ArrayList<Object> mTasksList;
	
	private Thread mWriterThread;
	
	/**
	 * True only while the writer thread is blocked in wait, so that notifyAll is called only when
	 * it is needed.
	 */
	private boolean mThreadIsWaiting;
	
	private FinishMessageHandler mFinishMessageHandler;
	
	private boolean mFinishIsRequested;
	
	private String mSessionId;
	
	public ProjectCacheWriter(Context context){
		mThreadIsWaiting = false;
		mFinishIsRequested = false;
		mTasksList = new ArrayList<>();
		mCache = Database.getInstance(context).getCache();
		mWriterThread = new Thread(mWriterRunnable);
		mWriterThread.start();
	}
	
	public void setSessionId(String sessionId){
		mSessionId = sessionId;
	}
	
	public String getSessionId(){
		return mSessionId;
	}
	
	public void setOnFinishListener(OnFinishListener listener){
		if(listener!=null){
			synchronized (mLock) {
				// A Handler built with no Looper argument binds to the calling thread's Looper, so
				// that thread needs one, and onFinish is delivered on it.
				mFinishMessageHandler = new FinishMessageHandler(listener);
			}
		}
	}
	
	public void requestFinish(){
		synchronized (mLock) {
			mFinishIsRequested = true;
			notifyIfWaiting();
		}
	}
	
	//Aqui assumimos que estamos practicando o lock
	private void notifyIfWaiting(){
		// The flag is cleared before notifying, so a second call made before the thread resumes
		// sends no extra notify.
		if(mThreadIsWaiting){
			mThreadIsWaiting = false;
			mLock.notifyAll();
		}
	}
	
	public void writeEntry(long id, int type, String data){
		CacheTask task = new CacheTask();
		task.type = type;
		task.id = id;
		task.enabled = true;
		task.data = data;
		synchronized (mLock) {
			mTasksList.add(task);
			notifyIfWaiting();
		}
	}
	
	public void setEntryEnabled(long entryId, boolean enabled){
		EnabilityCacheTask task = new EnabilityCacheTask();
		task.id = entryId;
		task.enabled = enabled;
		synchronized (mLock) {
			mTasksList.add(task);
			notifyIfWaiting();
		}
	}
	
	private void doTask(Object object){
		// If a CacheTask for the same id is still queued, its enabled flag is changed in place and
		// no database call is made. For example, writeEntry(5, ...) followed by setEntryEnabled(5,
		// false) before the thread reaches it gives one putEntry with enabled false. Only the
		// first matching queued task is changed.
		boolean doTask = true;
		synchronized (mLock) {
			if(object instanceof EnabilityCacheTask){
				EnabilityCacheTask enabilityCacheTask = (EnabilityCacheTask) object;
				for (Object o : mTasksList) {
					if(o instanceof CacheTask 
							&& ((CacheTask)o).id == enabilityCacheTask.id){
						((CacheTask)o).enabled = enabilityCacheTask.enabled;
						doTask = false;
						break;
					}
				}
			}
		}
		// Database calls run outside mLock, so callers adding tasks are not blocked during I/O.
		if(doTask){
			if(object instanceof EnabilityCacheTask){
				EnabilityCacheTask enabilityCacheTask = (EnabilityCacheTask) object;
				mCache.setEntryEnabled(mSessionId, enabilityCacheTask.id, enabilityCacheTask.enabled);
			}
			else{
				CacheTask task = (CacheTask) object;
				mCache.putEntry(mSessionId, task.id, task.type, task.data, task.enabled);
			}
		}
	}
	
	public void interrupt(){
		// Interrupting during wait ends the loop through InterruptedException; interrupting during
		// a write ends it at the next loop check. Any tasks still queued stay unwritten.
		mWriterThread.interrupt();
	}
	
	private Runnable mWriterRunnable = new Runnable() {
		
		@Override
		public void run() {
			boolean finish;
			while(!Thread.currentThread().isInterrupted()){
				Object object = null;
				finish = false;
				synchronized (mLock) {
					// Emptiness is re-checked after each wake-up, so a spurious wake-up leads back
					// to wait.
					while(mTasksList.isEmpty()){
						// A finish request is honoured only when the queue is empty, so every task
						// queued before it is written first.
						if(mFinishIsRequested){
							if(mFinishMessageHandler!=null){
								mFinishMessageHandler.sendEmptyMessage(FinishMessageHandler.FINISH_MESSAGE_ID);
							}
							finish = true;
							break;
						}
						mThreadIsWaiting = true;
						try {
							mLock.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
							finish = true;
							break;
						}
					}
					// After a break from the wait loop the list may be empty, and this check
					// avoids calling get(0) on it.
					if(!mTasksList.isEmpty()){
						object = mTasksList.get(0);
						mTasksList.remove(0);
					}
				}
				if(object!=null){
					doTask(object);
				}
				if(finish){
					break;
				}
			}
		}
	}
;
	
	private static class CacheTask{
		public long id;
		public String data;
		public int type;
		public boolean enabled;
	}
	
	private static class EnabilityCacheTask{
		public long id;
		public boolean enabled;
	}
	
	public static interface OnFinishListener{
		public void onFinish();
	}
	
	private static class FinishMessageHandler extends Handler{
		
		public static final int FINISH_MESSAGE_ID = 1;
		
		/**
		 * A weak reference, so that the handler does not keep the listener alive.
		 */
		private final WeakReference<OnFinishListener> mTarget;
		
		public FinishMessageHandler(OnFinishListener target){
			mTarget = new WeakReference<OnFinishListener>(target);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			OnFinishListener target = mTarget.get();
			if(target!=null && msg.what==FINISH_MESSAGE_ID){
				target.onFinish();
			}
		}
	}
	
}
