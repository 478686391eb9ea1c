// Stand-in for the Facebook SDK's com.facebook.android.Util (Facebook sign-in service, not
// rebuilt): reads the stand-in's JSON answers.
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

	private Util() {
	}

	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		return new JSONObject(response);
	}
}
