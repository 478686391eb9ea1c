package com.dorvinor.newspaper.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.dorvinor.newspaper.R;

/**
 * Answers (in onPostExecute, which callers override) whether the device is connected. Its
 * argument says whether the "iswifionly" setting applies: downloads pass true, and while the
 * setting is on only a Wi-Fi connection counts for them; refresh and sign-in pass false.
 */
public class NetworkCheckTask extends AsyncTask<Boolean, Void, Boolean> {

	protected Context mContext;

	public NetworkCheckTask(Context context) {
		mContext = context;
	}

	@Override
	protected Boolean doInBackground(Boolean... params) {
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext.
				getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo == null || !networkInfo.isConnected()) {
			return false;
		}

		if (params[0]) {
			SharedPreferences preferences = mContext.getSharedPreferences(
					mContext.getPackageName(), Context.MODE_PRIVATE);
			// The same default as the settings screen shows while the switch was never touched.
			boolean isWifiOnly = preferences.getBoolean("iswifionly",
					mContext.getResources().getBoolean(R.bool.default_wifi_only_value));
			if (isWifiOnly && networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
				return false;
			}
		}
		return true;
	}
}
