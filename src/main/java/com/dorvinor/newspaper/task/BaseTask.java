package com.dorvinor.newspaper.task;

import android.content.Context;
import android.os.AsyncTask;

import com.dorvinor.newspaper.CONFIG;
import com.dorvinor.newspaper.network.SMHRestClientUsage;
import com.dorvinor.newspaper.util.LOG;

import org.json.JSONObject;

/**
 * A request to the news server: doInBackground sends its parameter (through request) and returns
 * the server's JSON answer, or null when there is none. The request type indexes CONFIG.URL_MAP
 * (CONFIG.REQUEST_TYPE_*).
 */
public abstract class BaseTask extends AsyncTask<Object, Void, JSONObject> {

	private static final String TAG = "BaseTask";

	protected Context mContext;
	protected int mRequestType;
	/** Handed to the response handler, which notifies it once the answer is in or has failed. */
	private final Object mLock = new Object();

	public BaseTask(Context context, int requestType) {
		mContext = context;
		mRequestType = requestType;
	}

	/** Sends the parameter with the client; its handler notifies lock once answered or failed. */
	protected abstract void request(SMHRestClientUsage restClientUsage, Object param, Object lock);

	@Override
	protected JSONObject doInBackground(Object... params) {
		SMHRestClientUsage restClientUsage = new SMHRestClientUsage(mContext);
		synchronized (mLock) {
			request(restClientUsage, params[0], mLock);
			return waitForResult(restClientUsage);
		}
	}

	/**
	 * Waits on mLock (which the caller holds, having sent the request while holding it) until
	 * the answer is in or the request has failed, at most CONFIG.TIME_OUT_RETRIEVE_TASK. The
	 * handler may have answered before this is reached (it can run on the sending thread), so the
	 * answer is looked at before each wait.
	 */
	private JSONObject waitForResult(SMHRestClientUsage restClientUsage) {
		long deadline = System.currentTimeMillis() + CONFIG.TIME_OUT_RETRIEVE_TASK;
		JSONObject result = restClientUsage.getResultJson();
		while (result == null && !restClientUsage.hasFailed()) {
			long timeLeft = deadline - System.currentTimeMillis();
			if (timeLeft <= 0) {
				LOG.d(TAG, "No answer to request %d in %d ms", mRequestType,
						CONFIG.TIME_OUT_RETRIEVE_TASK);
				break;
			}
			try {
				mLock.wait(timeLeft);
			} catch (InterruptedException e) {
				LOG.d(TAG, "Request %d interrupted", mRequestType);
				break;
			}
			result = restClientUsage.getResultJson();
		}
		return result;
	}
}
