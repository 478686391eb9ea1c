// Stand-in for the Facebook SDK's com.facebook.android.AsyncFacebookRunner (Facebook sign-in
// service, not rebuilt): a Graph request answered locally on a background thread, no network.
package com.facebook.android;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncFacebookRunner {

	private static final String TAG = "AsyncFacebookRunner";

	public AsyncFacebookRunner(Facebook facebook) {
	}

	/**
	 * Answers the object at graphPath as {"id": graphPath} on a new thread, as the SDK answers
	 * off the calling thread.
	 */
	public void request(final String graphPath, final RequestListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String response = new JSONObject().put("id", graphPath).toString();
					Log.d(TAG, "request " + graphPath + " answered " + response);
					listener.onComplete(response, null);
				} catch (JSONException e) {
					listener.onFacebookError(new FacebookError(e.getMessage()), null);
				}
			}
		}).start();
	}

	public interface RequestListener {

		public void onComplete(String response, Object state);

		public void onIOException(IOException e, Object state);

		public void onFileNotFoundException(FileNotFoundException e, Object state);

		public void onMalformedURLException(MalformedURLException e, Object state);

		public void onFacebookError(FacebookError e, Object state);
	}
}
