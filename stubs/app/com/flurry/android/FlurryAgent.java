// Stand-in for Flurry's com.flurry.android.FlurryAgent (analytics service, not rebuilt): counts
// the open sessions and logs them; sends nothing.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";
	private static int sSessionCount = 0;

	private FlurryAgent() {
	}

	public static synchronized void onStartSession(Context context, String apiKey) {
		sSessionCount++;
		Log.d(TAG, "onStartSession " + context.getClass().getSimpleName() + " key " + apiKey
				+ ": " + sSessionCount + " open");
	}

	public static synchronized void onEndSession(Context context) {
		if (sSessionCount > 0) {
			sSessionCount--;
		}
		Log.d(TAG, "onEndSession " + context.getClass().getSimpleName() + ": " + sSessionCount + " open");
	}
}
