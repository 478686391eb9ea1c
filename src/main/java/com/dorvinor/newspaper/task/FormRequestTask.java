package com.dorvinor.newspaper.task;

import android.content.Context;

import com.dorvinor.newspaper.network.SMHRestClientUsage;
import com.dorvinor.newspaper.util.LOG;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Posts its List&lt;NameValuePair&gt; parameter as an url-encoded form and returns the answer
 * (null on failure or time-out).
 */
public class FormRequestTask extends BaseTask {

	private static final String TAG = "FormRequestTask";

	public FormRequestTask(Context context, int requestType) {
		super(context, requestType);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected JSONObject doInBackground(Object... params) {
		if (params == null || params.length == 0 || !(params[0] instanceof List)) {
			LOG.e(TAG, "Request %d needs a list of name value pairs", mRequestType);
			return null;
		}
		SMHRestClientUsage restClientUsage = new SMHRestClientUsage(mContext);
		synchronized (mLock) {
			try {
				restClientUsage.requestFormObj((List<NameValuePair>) params[0], mRequestType, mLock);
			} catch (RuntimeException e) {
				LOG.e(TAG, "Request %d failed : %s", mRequestType, e.toString());
				return null;
			}
			return waitForResult(restClientUsage);
		}
	}
}
