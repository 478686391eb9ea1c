package com.dorvinor.newspaper.task;

import android.os.AsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An AsyncTask that safeExecute() runs in parallel with other tasks, on a pool whose queue has no
 * bound, so a burst of tasks (a page flung through) waits its turn instead of being rejected as
 * AsyncTask.THREAD_POOL_EXECUTOR's bounded queue would do, and does not wait behind the app's
 * serial AsyncTasks.
 */
public abstract class SafeAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	private static final int POOL_SIZE = Math.max(2, Runtime.getRuntime().availableProcessors() + 1);
	private static final AtomicInteger mThreadCount = new AtomicInteger(0);
	private static final Executor mExecutor;

	static {
		ThreadPoolExecutor executor = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, 30,
				TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
					@Override
					public Thread newThread(Runnable runnable) {
						return new Thread(runnable, "SafeAsyncTask #" + mThreadCount.incrementAndGet());
					}
				});
		executor.allowCoreThreadTimeOut(true);
		mExecutor = executor;
	}

	@SafeVarargs
	public final AsyncTask<Params, Progress, Result> safeExecute(Params... params) {
		return executeOnExecutor(mExecutor, params);
	}
}
