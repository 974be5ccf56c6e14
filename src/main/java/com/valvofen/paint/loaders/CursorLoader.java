/*
 * Runs a subclass-supplied database query on an AsyncTask and hands the resulting Cursor, on the
 * main thread, to a weakly held listener. The subclass id is passed along so one listener can tell
 * loaders apart. Each requestLoad cancels the previous task, so only the newest result is
 * delivered. Every cursor that is not delivered is closed.
 */
package com.valvofen.paint.loaders;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.valvofen.paint.database.Database;

import java.lang.ref.WeakReference;

public abstract class CursorLoader {

    public interface CursorLoaderListener {

        void onCursorLoaded(Cursor cursor, int id);

    }

    protected Database mDatabase;
    private BackgroundTask mCurrentBackgroundTask;
    /**
     * Held weakly so the loader does not keep the listener alive.
     */
    private WeakReference<CursorLoaderListener> mWeakListener;

    public CursorLoader(Context context) {
        mDatabase = Database.getInstance(context);
    }

    public void requestLoad() {
        if (mCurrentBackgroundTask != null) {
            // The cancelled task's cursor ends up in onCancelled, where it is closed.
            mCurrentBackgroundTask.cancel(true);
        }

        mCurrentBackgroundTask = new BackgroundTask();
        mCurrentBackgroundTask.execute();
    }

    /**
     * Passing null means later results are closed instead of being delivered.
     */
    public void setListener(CursorLoaderListener listener) {
        if (mWeakListener != null) {
            mWeakListener.clear();
        }

        mWeakListener = new WeakReference<>(listener);
    }

    protected abstract Cursor loadCursor();

    protected abstract int getId();

    private class BackgroundTask extends AsyncTask<Void, Void, Cursor> {

        @Override
        protected Cursor doInBackground(Void... params) {
            return loadCursor();
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            if (!isCancelled() && mWeakListener != null) {
                CursorLoaderListener listener = mWeakListener.get();

                // Once delivered, the cursor belongs to the listener. If the task was cancelled,
                // no listener was set, or the listener has been collected, the code falls through
                // and closes the cursor.
                if (listener != null) {
                    listener.onCursorLoaded(cursor, getId());
                    return;
                }
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        @Override
        protected void onCancelled(Cursor cursor) {
            // A cancelled task never hands its cursor to the listener, so it is closed here.
            if (cursor != null) {
                cursor.close();
            }
        }

    }
}
