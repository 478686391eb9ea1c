package com.dorvinor.newspaper.task;

import android.content.Context;

import com.dorvinor.newspaper.network.SMHRestClientUsage;

import org.json.JSONObject;

/**
 * Posts its JSONObject parameter as a JSON body and returns the answer (null on failure or
 * time-out).
 */
public class JSonRequestTask extends BaseTask {

	public JSonRequestTask(Context context, int requestType) {
		super(context, requestType);
	}

	@Override
	protected void request(SMHRestClientUsage restClientUsage, Object param, Object lock) {
		restClientUsage.requestJSONObj((JSONObject) param, mRequestType, lock);
	}
}
