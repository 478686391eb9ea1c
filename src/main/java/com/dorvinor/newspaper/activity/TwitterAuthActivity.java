/*
 * Lets the user post a tweet whose text comes in the launching intent. onCreate reads a stored
 * access token and secret from private shared preferences. When both are present, the compose
 * dialog opens at once. Otherwise an OAuth 1.0a login dialog opens, and its listener saves the new
 * tokens and then opens the compose dialog. The static mInstance lets the static compose fragment
 * read the activity's text and call tweetContent. Posting runs on a background thread through
 * twitter4j, and a failure shows a toast on the UI thread.
 */
package com.dorvinor.newspaper.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvinor.newspaper.CONFIG;
import com.dorvinor.newspaper.R;
import com.dorvinor.newspaper.util.twitter.DialogError;
import com.dorvinor.newspaper.util.twitter.TwDialog;
import com.dorvinor.newspaper.util.twitter.Twitter;
import com.dorvinor.newspaper.util.twitter.TwitterError;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

import twitter4j.Status;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterAuthActivity extends FragmentActivity {

	private static final float CONTENT_WIDTH_WEIGHT = 0.8f;
	private static final float CONTENT_HEIGHT_WEIGHT = 0.6f;
	private static final String TAG = "TwitterAuthActivity";
	/**
	 * Set in each onCreate, so it refers to the most recently created activity; PostTwittDialog
	 * and Tweeter reach the activity through it.
	 */
	private static TwitterAuthActivity mInstance = null;

	private String mTwitterConsumerKey = null;
	private String mTwitterConsumerSecret = null;
	private String mTwitterAccessToken = null;
	private String mTwitterTokenSecret = null;

	private CommonsHttpOAuthConsumer commonsHttpOAuthConsumer;
	private CommonsHttpOAuthProvider commonsHttpOAuthProvider;
	private TwDialog mTwitterAuthDialog = null;
	private PostTwittDialog mTweetDialog = null;
	private String mPostContent;
	/**
	 * Set once login completes, so the login dialog's cancel listener knows not to finish the
	 * activity.
	 */
	private boolean mNeedToShowPostWindow = false;

	/**
	 * Receives the result of the login dialog.
	 */
	private Twitter.DialogListener dialogListener = new Twitter.DialogListener() {
		@Override
		public void onComplete(Bundle values) {
			// Reads the tokens from the bundle under the keys access_token and secret_token and
			// stores them under twitter_token and twitter_secret_token, which onCreate reads on
			// later launches.
			mTwitterAccessToken = values.getString("access_token");
			mTwitterTokenSecret = values.getString("secret_token");
			SharedPreferences prefs = getSharedPreferences(getPackageName(),
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("twitter_token", mTwitterAccessToken);
			editor.putString("twitter_secret_token", mTwitterTokenSecret);
			editor.commit();
			// Must be set before the cancel below, because cancelling fires the listener set in
			// onCreate, and that listener would otherwise finish the activity.
			mNeedToShowPostWindow = true;
			if (mTwitterAuthDialog != null) {
				mTwitterAuthDialog.cancel();
			}
			showTwitterPostWindow();
		}

		@Override
		public void onTwitterError(TwitterError e) {
			// Errors and cancel are only logged, so the activity stays open.
			Log.e("TwitterAuthActivity",
					"onTwitterError called for TwitterDialog", new Exception(e));
		}

		@Override
		public void onError(DialogError e) {
			Log.e("TwitterAuthActivity", "onError called for TwitterDialog",
					new Exception(e));
		}

		@Override
		public void onCancel() {
			Log.e("TwitterAuthActivity", "onCancel");
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come before super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		mInstance = this;
		setContentView(R.layout.activity_twitter);
		mTwitterConsumerKey = getString(R.string.twitter_consumer_key);
		mTwitterConsumerSecret = getString(R.string.twitter_consumer_secret);
		// Request-token, access-token and authorize endpoints of the Twitter OAuth flow.
		commonsHttpOAuthProvider = new CommonsHttpOAuthProvider(
				"https://api.twitter.com/oauth/request_token",
				"https://api.twitter.com/oauth/access_token",
				"https://api.twitter.com/oauth/authorize");
		commonsHttpOAuthConsumer = new CommonsHttpOAuthConsumer(
				mTwitterConsumerKey, mTwitterConsumerSecret);
		commonsHttpOAuthProvider.setOAuth10a(true);

		Bundle extras = getIntent().getExtras();
		// The launch intent is expected to carry this string, because the compose dialog reads its
		// length.
		mPostContent = extras.getString("twitter_post_content");
		SharedPreferences prefs = getSharedPreferences(getPackageName(),
				Context.MODE_PRIVATE);
		mTwitterAccessToken = prefs.getString("twitter_token", null);
		mTwitterTokenSecret = prefs.getString("twitter_secret_token", null);
		// Both values must be present; a stored token without a secret sends the user through
		// login again.
		if (mTwitterAccessToken != null && mTwitterTokenSecret != null) {
			showTwitterPostWindow();
		} else {
			mTwitterAuthDialog = new TwDialog(this, commonsHttpOAuthProvider,
					commonsHttpOAuthConsumer, dialogListener,
					R.drawable.ic_launcher);
			mTwitterAuthDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Fires on any cancel; it finishes the activity only when the user left the
					// login without completing it.
					if (!mNeedToShowPostWindow) {
						mInstance.finish();
					}
				}
			});
			mTwitterAuthDialog.show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses any dialog still showing when the activity is destroyed.
		if (mTwitterAuthDialog != null && mTwitterAuthDialog.isShowing()) {
			mTwitterAuthDialog.dismiss();
		}
		if (mTweetDialog != null && mTweetDialog.isVisible()) {
			mTweetDialog.dismiss();
		}
	}

	/**
	 * Builds a Tweeter from the current tokens and posts; it is called off the UI thread, and its
	 * boolean result is ignored here.
	 */
	private void tweetContent(String postContent) {
		Tweeter t = new Tweeter(mTwitterAccessToken, mTwitterTokenSecret,
				mTwitterConsumerKey, mTwitterConsumerSecret);
		t.tweet(postContent);
	}

	private void showTwitterPostWindow() {
		FragmentManager fm = getSupportFragmentManager();
		// Dismissing the old dialog first keeps only one compose dialog on screen.
		if (mTweetDialog != null) {
			mTweetDialog.dismiss();
		}
		mTweetDialog = new PostTwittDialog();
		mTweetDialog.show(fm, "Twitter");
	}

	/**
	 * Compose dialog; being static, it reaches the activity's content and methods only through
	 * mInstance.
	 */
	public static class PostTwittDialog extends DialogFragment {

		@Override
		public void onDestroy() {
			super.onDestroy();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			// Cancelling the compose dialog ends the activity as well.
			mInstance.finish();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
			View view = inflater.inflate(R.layout.dialog_post_twitter,
					container);
			final EditText contentET = (EditText) view
					.findViewById(R.id.et_twitter_content);
			final TextView character_limit_TV = (TextView) view
					.findViewById(R.id.tv_twitter_content_desc);
			Button tweet_btn = (Button) view.findViewById(R.id.btn_post_twitter);
			Button close_btn = (Button) view.findViewById(R.id.btn_cancel_twitter);

			contentET.setText(mInstance.mPostContent);
			// Remaining count is CONFIG.NUM_TWITTER_LIMIT minus the text length; 30 characters
			// leave NUM_TWITTER_LIMIT - 30, and the count goes negative once the text is longer
			// than the limit.
			character_limit_TV.setText(String.format(
					getString(R.string.text_twitter_content_desc),
					CONFIG.NUM_TWITTER_LIMIT - mInstance.mPostContent.length()));
			contentET.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Recomputed from the edited text after every change.
					character_limit_TV.setText(String.format(
							getString(R.string.text_twitter_content_desc),
							CONFIG.NUM_TWITTER_LIMIT - contentET.getText().length()));
				}
			});
			tweet_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The network call runs on its own thread because Android rejects network
					// access on the main thread. The activity finishes right away without waiting
					// for the result.
					Thread thread = new Thread(new Runnable() {

						@Override
						public void run() {
							mInstance.tweetContent(contentET.getText()
									.toString());
						}
					});
					thread.start();
					mInstance.finish();
				}
			});
			close_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mInstance.finish();
				}
			});
			return view;
		}

	}

	/**
	 * Holds one user's token pair and posts a single status.
	 */
	public class Tweeter {

		protected CommonsHttpOAuthConsumer oAuthConsumer;

		protected String accessToken;
		protected String tokenSecret;

		public Tweeter(String accessToken, String secretToken,
				String consumer_key, String consumer_secret) {
			oAuthConsumer = new CommonsHttpOAuthConsumer(consumer_key,
					consumer_secret);
			// The token pair is kept in the signpost consumer and read back when the twitter4j
			// access token is built.
			oAuthConsumer.setTokenWithSecret(accessToken, secretToken);
			this.accessToken = accessToken;
			this.tokenSecret = secretToken;
		}

		public boolean tweet(String message) {
			boolean retVal = true;
			// Only the consumer key and secret go into the configuration; the user's access token
			// is set on the instance below.
			ConfigurationBuilder confbuilder = new ConfigurationBuilder();
			confbuilder.setOAuthConsumerKey(oAuthConsumer.getConsumerKey());
			confbuilder.setOAuthConsumerSecret(oAuthConsumer
					.getConsumerSecret());
			Configuration conf = confbuilder.build();
			TwitterFactory tf = new TwitterFactory(conf);
			twitter4j.Twitter twitter = tf.getInstance();
			try {
				twitter.setOAuthAccessToken(new AccessToken(oAuthConsumer
						.getToken(), oAuthConsumer.getTokenSecret()));
				Status status = twitter.updateStatus(message);
				// A null status or a truncated one counts as a failure, just as an exception does.
				if (status == null || status.isTruncated()) {
					retVal = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				retVal = false;
			}
			if (!retVal) {
				// tweet runs on a background thread, so the toast is posted to the UI thread.
				mInstance.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mInstance,
								R.string.text_twitter_post_failure, Toast.LENGTH_LONG).show();
					}
				});
			}
			return retVal;
		}
	}
}
