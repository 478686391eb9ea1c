package com.dorvinor.newspaper.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.dorvinor.newspaper.R;
import com.dorvinor.newspaper.util.LOG;

/**
 * Answers (in onPostExecute, which callers override) whether the device is connected. Its
 * argument says whether the "iswifionly" setting applies: downloads pass true, and while the
 * setting is on only a Wi-Fi connection counts for them; refresh and sign-in pass false.
 */
public class NetworkCheckTask extends AsyncTask<Boolean, Void, Boolean> {

	private static final String TAG = "NetworkCheckTask";

	protected Context mContext;

	public NetworkCheckTask(Context context) {
		mContext = context;
	}

	@Override
	protected Boolean doInBackground(Boolean... params) {
		if (mContext == null) {
			return false;
		}
		boolean isWifiOnlyAsked = params != null && params.length > 0 && params[0] != null
				&& params[0];

		ConnectivityManager connectivityManager = (ConnectivityManager) mContext.
				getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager == null ? null
				: connectivityManager.getActiveNetworkInfo();
		if (networkInfo == null || !networkInfo.isConnected()) {
			LOG.d(TAG, "No network is connected");
			return false;
		}

		if (isWifiOnlyAsked) {
			SharedPreferences preferences = mContext.getSharedPreferences(
					mContext.getPackageName(), Context.MODE_PRIVATE);
			// The same default as the settings screen shows while the switch was never touched.
			boolean isWifiOnlyDefault = false;
			try {
				isWifiOnlyDefault = mContext.getResources().getBoolean(R.bool.default_wifi_only_value);
			} catch (Resources.NotFoundException e) {
				LOG.e(TAG, "No default_wifi_only_value resource");
			}
			boolean isWifiOnly = preferences.getBoolean("iswifionly", isWifiOnlyDefault);
			if (isWifiOnly && networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
				LOG.d(TAG, "Wi-Fi only is set and the network is %s", networkInfo.getTypeName());
				return false;
			}
		}
		return true;
	}
}
