// Stand-in for the Facebook SDK's com.facebook.android.DialogError (Facebook sign-in service, not
// rebuilt): a dialog of the stand-in could not be shown.
package com.facebook.android;

public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
