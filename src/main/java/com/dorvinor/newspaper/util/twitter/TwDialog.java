package com.dorvinor.newspaper.util.twitter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvinor.newspaper.util.LOG;

import oauth.signpost.OAuth;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthException;

/**
 * Twitter's OAuth sign-in in a dialog. On show it fetches a request token off the UI thread, loads
 * the authorize page in its web view and catches Twitter's redirect to CALLBACK_URL; with the
 * oauth_verifier of that redirect it fetches the access token off the UI thread and calls
 * onComplete with "access_token" and "secret_token" (the consumer then holds them too).
 * A step that cannot reach Twitter or load a page goes to onError, a step Twitter refuses to
 * onTwitterError; the dialog then stays open with the failure shown until it is cancelled.
 * Back, a touch outside, cancel() or a denied access call onCancel, unless onComplete came first.
 */
public class TwDialog extends Dialog {

	private static final String TAG = "TwDialog";
	/** Where Twitter sends the browser after the user allows or denies the access. */
	private static final String CALLBACK_URL = "newspaper-twitter://callback";
	private static final float WIDTH_RATIO = 0.9f;
	private static final float HEIGHT_RATIO = 0.8f;
	private static final int PADDING_DP = 8;

	private CommonsHttpOAuthProvider mProvider;
	private CommonsHttpOAuthConsumer mConsumer;
	private Twitter.DialogListener mListener;
	private int mIcon;

	private TextView mTV_Status = null;
	private WebView mWebView = null;
	/** Set once onComplete or onCancel is delivered or the dialog is gone: nothing more is reported. */
	private boolean mFinished = false;
	private boolean mCallbackHandled = false;
	private boolean mHasFailed = false;

	public TwDialog(Context context, CommonsHttpOAuthProvider provider,
			CommonsHttpOAuthConsumer consumer, Twitter.DialogListener listener, int icon) {
		super(context);
		mProvider = provider;
		mConsumer = consumer;
		mListener = listener;
		mIcon = icon;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Context context = getContext();
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int padding = (int) (PADDING_DP * dm.density);

		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);

		TextView tv_title = new TextView(context);
		tv_title.setText("Twitter");
		tv_title.setGravity(Gravity.CENTER_VERTICAL);
		tv_title.setCompoundDrawablesWithIntrinsicBounds(mIcon, 0, 0, 0);
		tv_title.setCompoundDrawablePadding(padding);
		tv_title.setPadding(padding, padding, padding, padding);
		content.addView(tv_title, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		mTV_Status = new TextView(context);
		mTV_Status.setPadding(padding, 0, padding, padding);
		mTV_Status.setText("Connecting to Twitter...");
		content.addView(mTV_Status, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		mWebView = new WebView(context);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new TwWebViewClient());
		content.addView(mWebView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		setContentView(content);
		getWindow().setLayout((int) (dm.widthPixels * WIDTH_RATIO), (int) (dm.heightPixels * HEIGHT_RATIO));

		new RequestTokenTask().execute();
	}

	@Override
	public void cancel() {
		if (!mFinished) {
			mFinished = true;
			LOG.d(TAG, "cancelled");
			mListener.onCancel();
		}
		super.cancel();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Dismissed: a task that ends later reports nothing.
		mFinished = true;
		if (mWebView != null) {
			mWebView.stopLoading();
		}
	}

	private void showFailure(String message) {
		mHasFailed = true;
		mTV_Status.setText("Twitter sign-in failed: " + message);
		mTV_Status.setVisibility(View.VISIBLE);
	}

	/**
	 * A signpost exception that could not reach Twitter goes to onError; one Twitter answered
	 * (refused token, bad signature) to onTwitterError. Anything else goes to onError.
	 */
	private void reportFailure(String step, Exception e) {
		String message = step + " failed: " + e.getMessage();
		LOG.e(TAG, "%s", message);
		showFailure(message);
		if (e instanceof OAuthException && !(e instanceof OAuthCommunicationException)) {
			mListener.onTwitterError(new TwitterError(message, e));
		} else {
			mListener.onError(new DialogError(message, e));
		}
	}

	/**
	 * Twitter's redirect after the authorize page: "denied" cancels, otherwise its oauth_verifier
	 * is traded for the access token.
	 */
	private void handleCallback(String url) {
		if (mCallbackHandled || mFinished) {
			return;
		}
		mCallbackHandled = true;
		LOG.d(TAG, "callback %s", url);
		Uri uri = Uri.parse(url);
		if (uri.getQueryParameter("denied") != null) {
			cancel();
			return;
		}
		mTV_Status.setText("Signing in...");
		mTV_Status.setVisibility(View.VISIBLE);
		new AccessTokenTask().execute(uri.getQueryParameter(OAuth.OAUTH_VERIFIER));
	}

	private class RequestTokenTask extends AsyncTask<Void, Void, String> {

		private Exception mError = null;

		@Override
		protected String doInBackground(Void... params) {
			try {
				return mProvider.retrieveRequestToken(mConsumer, CALLBACK_URL);
			} catch (Exception e) {
				mError = e;
				return null;
			}
		}

		@Override
		protected void onPostExecute(String authorizeUrl) {
			if (mFinished) {
				return;
			}
			if (authorizeUrl == null) {
				reportFailure("request token", mError);
				return;
			}
			LOG.d(TAG, "authorize page %s", authorizeUrl);
			mTV_Status.setText("Loading...");
			mWebView.loadUrl(authorizeUrl);
		}
	}

	private class AccessTokenTask extends AsyncTask<String, Void, Boolean> {

		private Exception mError = null;

		@Override
		protected Boolean doInBackground(String... verifier) {
			try {
				mProvider.retrieveAccessToken(mConsumer, verifier[0]);
				return true;
			} catch (Exception e) {
				mError = e;
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean isOK) {
			if (mFinished) {
				return;
			}
			if (!isOK) {
				reportFailure("access token", mError);
				return;
			}
			Bundle values = new Bundle();
			values.putString("access_token", mConsumer.getToken());
			values.putString("secret_token", mConsumer.getTokenSecret());
			mFinished = true;
			LOG.d(TAG, "signed in");
			mListener.onComplete(values);
		}
	}

	private class TwWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith(CALLBACK_URL)) {
				handleCallback(url);
				return true;
			}
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// A redirect may start loading without asking shouldOverrideUrlLoading first.
			if (url.startsWith(CALLBACK_URL)) {
				view.stopLoading();
				handleCallback(url);
				return;
			}
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (!mHasFailed && !mCallbackHandled) {
				mTV_Status.setVisibility(View.GONE);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			if (mFinished || failingUrl == null || failingUrl.startsWith(CALLBACK_URL)) {
				return;
			}
			String message = "page " + failingUrl + " failed: " + description + " (" + errorCode + ")";
			LOG.e(TAG, "%s", message);
			showFailure(message);
			mListener.onError(new DialogError(message, null));
		}
	}
}
