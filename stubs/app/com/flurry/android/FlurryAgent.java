// Stand-in for Flurry's com.flurry.android.FlurryAgent (analytics service, not rebuilt): sends
// nothing.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}
}
