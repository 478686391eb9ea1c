package com.dorvinor.newspaper.util.twitter;

import android.os.Bundle;

/**
 * Holds the callbacks of the Twitter sign-in dialog (TwDialog).
 */
public class Twitter {

	public interface DialogListener {

		/**
		 * Signed in: values holds "access_token" and "secret_token".
		 */
		public void onComplete(Bundle values);

		/**
		 * Twitter refused the sign-in (an OAuth error).
		 */
		public void onTwitterError(TwitterError e);

		/**
		 * The dialog could not reach Twitter or load a page.
		 */
		public void onError(DialogError e);

		/**
		 * The user cancelled the dialog or denied the access.
		 */
		public void onCancel();
	}
}
