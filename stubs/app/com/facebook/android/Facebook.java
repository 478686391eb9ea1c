// Stand-in for the Facebook SDK's com.facebook.android.Facebook (Facebook sign-in service, not
// rebuilt): authorize grants a token it makes, dialog asks for a plain confirmation; no network.
package com.facebook.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;

import org.json.JSONObject;

public class Facebook {

	private static final String TAG = "Facebook";
	public static final int FORCE_DIALOG_AUTH = -1;
	/** Lifetime of a token the stand-in grants: 60 days. */
	private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;
	private static int sPostCount = 0;

	private final String mAppId;
	private String mAccessToken = null;
	/** Expiry time in ms since the epoch; 0 means the token does not expire. */
	private long mAccessExpires = 0;

	public Facebook(String appId) {
		mAppId = appId;
	}

	public boolean isSessionValid() {
		return mAccessToken != null
				&& (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	/**
	 * Grants the permissions at once: makes a token valid for 60 days, keeps it and calls
	 * onComplete ("access_token", "expires_in") from the main looper, as the SDK answers later.
	 */
	public void authorize(Activity activity, String[] permissions, int activityCode,
			final DialogListener listener) {
		long now = System.currentTimeMillis();
		mAccessToken = "standin-" + mAppId + "-" + Long.toHexString(now);
		mAccessExpires = now + TOKEN_LIFETIME_MS;
		final Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		values.putString("expires_in", String.valueOf(TOKEN_LIFETIME_MS / 1000));
		Log.d(TAG, "authorize " + Arrays.toString(permissions) + ": granted " + mAccessToken);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(values);
			}
		});
	}

	/**
	 * Shows the action (e.g. "stream.publish") with the attachment's name and href in an
	 * AlertDialog: OK calls onComplete with a "post_id" it makes, Cancel or back calls onCancel.
	 */
	public void dialog(Context context, final String action, Bundle parameters,
			final DialogListener listener) {
		String message = action;
		try {
			JSONObject attachment = new JSONObject(parameters.getString("attachment"));
			message = attachment.optString("name") + "\n" + attachment.optString("href");
		} catch (Exception e) {
			// no attachment: the action name is shown
		}
		Log.d(TAG, "dialog " + action + ": " + message);
		new AlertDialog.Builder(context)
				.setTitle("Facebook " + action)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Bundle values = new Bundle();
						values.putString("post_id", mAppId + "_" + nextPostNumber());
						Log.d(TAG, "dialog " + action + ": posted " + values.getString("post_id"));
						listener.onComplete(values);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onCancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						listener.onCancel();
					}
				})
				.show();
	}

	private static synchronized int nextPostNumber() {
		return ++sPostCount;
	}

	public interface DialogListener {

		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
