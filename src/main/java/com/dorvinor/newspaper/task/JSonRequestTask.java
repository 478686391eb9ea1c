package com.dorvinor.newspaper.task;

import android.content.Context;

import com.dorvinor.newspaper.network.SMHRestClientUsage;
import com.dorvinor.newspaper.util.LOG;

import org.json.JSONObject;

/**
 * Posts its JSONObject parameter as a JSON body and returns the answer (null on failure or
 * time-out).
 */
public class JSonRequestTask extends BaseTask {

	private static final String TAG = "JSonRequestTask";

	public JSonRequestTask(Context context, int requestType) {
		super(context, requestType);
	}

	@Override
	protected JSONObject doInBackground(Object... params) {
		if (params == null || params.length == 0 || !(params[0] instanceof JSONObject)) {
			LOG.e(TAG, "Request %d needs a JSONObject", mRequestType);
			return null;
		}
		SMHRestClientUsage restClientUsage = new SMHRestClientUsage(mContext);
		synchronized (mLock) {
			try {
				restClientUsage.requestJSONObj((JSONObject) params[0], mRequestType, mLock);
			} catch (RuntimeException e) {
				LOG.e(TAG, "Request %d failed : %s", mRequestType, e.toString());
				return null;
			}
			return waitForResult(restClientUsage);
		}
	}
}
