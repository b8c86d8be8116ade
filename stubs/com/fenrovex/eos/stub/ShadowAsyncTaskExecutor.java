package com.fenrovex.eos.stub;

import android.os.AsyncTask;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Stands in for the phone's choice of the executor behind AsyncTask.execute: Android
 * (ActivityThread.handleBindApplication) runs the tasks of an app that targets API 12 or lower on
 * its thread pool, side by side, while Robolectric runs every app's tasks one after another.
 */
@Implements(AsyncTask.class)
public class ShadowAsyncTaskExecutor<Params, Progress, Result> extends ShadowPausedAsyncTask<Params, Progress, Result> {

    @RealObject
    private AsyncTask<Params, Progress, Result> mReal;

    @Implementation
    protected AsyncTask<Params, Progress, Result> execute(Params... inParams) {
        // This picks the executor on every call from the target SDK, so an executor installed with
        // AsyncTask's hidden setDefaultExecutor is never used, unlike Android, whose execute runs
        // on that default executor.
        boolean pool = RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
                <= Build.VERSION_CODES.HONEYCOMB_MR1;
        return mReal.executeOnExecutor(pool ? AsyncTask.THREAD_POOL_EXECUTOR : AsyncTask.SERIAL_EXECUTOR, inParams);
    }
}
