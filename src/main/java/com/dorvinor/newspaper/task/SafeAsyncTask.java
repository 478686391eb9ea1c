package com.dorvinor.newspaper.task;

import android.os.AsyncTask;

/**
 * An AsyncTask that safeExecute() runs in parallel with other tasks, on
 * AsyncTask.THREAD_POOL_EXECUTOR, so it does not wait behind the app's serial AsyncTasks.
 */
public abstract class SafeAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	@SafeVarargs
	public final AsyncTask<Params, Progress, Result> safeExecute(Params... params) {
		return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
