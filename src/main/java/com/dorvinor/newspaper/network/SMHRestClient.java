package com.dorvinor.newspaper.network;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.dorvinor.newspaper.CONFIG;

import org.apache.http.HttpEntity;

/**
 * The one AsyncHttpClient of the app. Urls are relative to CONFIG.BASE_URL (the base_url
 * resource, set when the application starts).
 */
public class SMHRestClient {

	private static AsyncHttpClient mClient = null;

	public static void post(Context context, String relativeUrl, HttpEntity entity,
			String contentType, AsyncHttpResponseHandler responseHandler) {
		getClient().post(context, CONFIG.BASE_URL + relativeUrl, entity, contentType, responseHandler);
	}

	private static synchronized AsyncHttpClient getClient() {
		if (mClient == null) {
			mClient = new AsyncHttpClient();
		}
		return mClient;
	}
}
