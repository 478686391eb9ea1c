// Stand-in for the Facebook SDK's com.facebook.android.FacebookError (Facebook sign-in service, not
// rebuilt): an error answer of the stand-in service.
package com.facebook.android;

public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
