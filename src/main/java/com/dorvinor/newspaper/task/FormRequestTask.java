package com.dorvinor.newspaper.task;

import android.content.Context;

import com.dorvinor.newspaper.network.SMHRestClientUsage;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Posts its List&lt;NameValuePair&gt; parameter as an url-encoded form and returns the answer
 * (null on failure or time-out).
 */
public class FormRequestTask extends BaseTask {

	public FormRequestTask(Context context, int requestType) {
		super(context, requestType);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void request(SMHRestClientUsage restClientUsage, Object param, Object lock) {
		restClientUsage.requestFormObj((List<NameValuePair>) param, mRequestType, lock);
	}
}
