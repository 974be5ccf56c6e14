package com.valvofen.paint;

import android.os.AsyncTask;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Robolectric's AsyncTask, with a list of the tasks started, so that the host can wait until
 * each has finished on the main thread. Registered for every test in robolectric.properties.
 */
@Implements(AsyncTask.class)
public class TrackedAsyncTask<Params, Progress, Result> extends ShadowPausedAsyncTask<Params, Progress, Result> {

    static final List<AsyncTask<?, ?, ?>> STARTED = new ArrayList<>();

    @RealObject
    private AsyncTask<Params, Progress, Result> mTask;

    @SafeVarargs
    @Override
    @Implementation
    protected final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor executor, Params... params) {
        synchronized (STARTED) {
            STARTED.add(mTask);
        }
        return super.executeOnExecutor(executor, params);
    }

    /** True when every task started so far has finished. */
    static boolean allFinished() {
        synchronized (STARTED) {
            for (AsyncTask<?, ?, ?> task : STARTED) {
                if (task.getStatus() != AsyncTask.Status.FINISHED) {
                    return false;
                }
            }
            STARTED.clear();
            return true;
        }
    }
}
