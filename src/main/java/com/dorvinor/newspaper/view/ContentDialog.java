/*
 * Shows one article in a dialog with its headline, an optional second headline and the body, plus
 * buttons to resize the font, share by mail, Twitter or Facebook, read aloud and close. Callers
 * take the shared dialog from getInstance, set the article with setData and optionally a layout
 * with setResId, then show it. onCreateView saves the article to EditionStateKeeper, inflates the
 * layout, fills the text through setText and wires each button. Font sizes live in static CONFIG
 * fields, so a resize carries over to later dialogs. A TextToSpeech engine is made for each view
 * and shut down in onDestroyView.
 */
package com.dorvinor.newspaper.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.dorvinor.newspaper.CONFIG;
import com.dorvinor.newspaper.MainApplicatoin;
import com.dorvinor.newspaper.R;
import com.dorvinor.newspaper.activity.MainPDFActivity;
import com.dorvinor.newspaper.model.ArticleArticle;
import com.dorvinor.newspaper.model.EditionStateKeeper;
import com.dorvinor.newspaper.util.LOG;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentDialog extends DialogFragment implements
		TextToSpeech.OnInitListener {

	/**
	 * Static, so every dialog shares it and it outlives any one view; setData overwrites it, and
	 * setText falls back to the persisted article when it is null.
	 */
	protected static ArticleArticle mArticle = null;

	protected TextView headLine1TextView, headLine2TextView, contentTextView;

	private ImageView facebookImageView = null;

	/**
	 * Layout to inflate; the default 0 makes onCreateView choose the portrait or landscape layout.
	 */
	protected int resId = 0;

	/**
	 * Set in onCreateView; all click handlers and Facebook callbacks use it, so they depend on a
	 * view having been created.
	 */
	Activity parentActivity = null;
	private static final String TAG = "ContentDialog";
	/**
	 * Delay in milliseconds before reading aloud starts; it equals the interval, and onTick does
	 * nothing.
	 */
	private static final long TIMER_LENGTH_READER = 3000; 
	private static final long TIMER_INTERVAL_READER = 3000; 
	protected TextToSpeech tts;

	/**
	 * Limits are checked before a step, so a size can pass them once: shrinking from 20 gives 16,
	 * which still passes the >= 16 test and goes to 12.8, where it stops.
	 */
	protected static final float FONT_BOTTOM_LIMIT = 16;
	protected static final float FONT_TOP_LIMIT = 70;
	/**
	 * Fraction of the current size added or removed per tap, so steps grow and shrink with the
	 * size: 30 becomes 36 or 24.
	 */
	public static final float FONT_CHANGE_RATE = 0.2f;

	/**
	 * Stops speech and frees the engine; the next onCreateView makes a new one.
	 */
	public void onDestroyView() {
		if (tts != null) {
			tts.stop();
			tts.shutdown();
		}
		super.onDestroyView();
	};

	private volatile static ContentDialog mInstance = null;

	/**
	 * Creates the single instance lazily under a class lock, then calls resetConfig on every
	 * request, a protected hook that is empty here.
	 */
	public static synchronized ContentDialog getInstance() {
		if (mInstance == null) {
			synchronized (ContentDialog.class) {
				if (mInstance == null) {
					mInstance = new ContentDialog();
				}
			}
		}
		mInstance.resetConfig();

		return mInstance;
	}

	protected void resetConfig() {
	};

	public ContentDialog() {

	}

	public void setData(ArticleArticle article) {
		mArticle = article;
	}

	public void setResId(int res_id) {
		resId = res_id;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// Drops the title bar; this must happen before the dialog's content is added.
		getDialog().requestWindowFeature(STYLE_NO_TITLE);

		parentActivity = getActivity();

		// Saves the current article so setText can read it back through readArticleFromPersist
		// when mArticle is null.
		EditionStateKeeper.getInstance(getActivity())
				.saveTempArticle(mArticle);

		// Zero means no layout was set, so one is picked by the orientation of each view made.
		int layoutId = resId;
		if (layoutId == 0) {
			int orientation = getDialog().getContext().getResources()
					.getConfiguration().orientation;
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				layoutId = R.layout.fragment_article;
			} else {
				layoutId = R.layout.fragment_article_land;
			}
		}

		final View rootView = inflater.inflate(layoutId, container);

		// onInit runs once the engine is ready and sets the language; speech requested before then
		// has no engine to use.
		tts = new TextToSpeech(getActivity(), this);

		headLine1TextView = (TextView) rootView.findViewById(R.id.headline1);
		headLine2TextView = (TextView) rootView.findViewById(R.id.headline2);
		contentTextView = (TextView) rootView.findViewById(R.id.content);

		final ImageView decreaseImageView = (ImageView) rootView
				.findViewById(R.id.fontdecrease);
		final ImageView increaseImageView = (ImageView) rootView
				.findViewById(R.id.fontincrease);
		final ImageView twitterImageView = (ImageView) rootView
				.findViewById(R.id.totwitter);
		facebookImageView = (ImageView) rootView.findViewById(R.id.tofacebook);
		final ImageView sendMailIamgeView = (ImageView) rootView
				.findViewById(R.id.toemail);

		final ImageView readIamgeView = (ImageView) rootView
				.findViewById(R.id.toread);

		final ImageView closeImageView = (ImageView) rootView
				.findViewById(R.id.closecontent);

		// Fills the views before listeners are attached, using the sizes held in CONFIG.
		setText();
		decreaseImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Title and content shrink together by the same rate; content size is not checked
				// against the limits.
				if (CONFIG.articleTitleSize >= FONT_BOTTOM_LIMIT) {
					decreaseImageView.startAnimation(((MainApplicatoin) parentActivity
							.getApplicationContext()).getNormalClickAnim());

					CONFIG.articleTitleSize -= CONFIG.articleTitleSize
							* (FONT_CHANGE_RATE);
					CONFIG.articleContentSize -= CONFIG.articleContentSize
							* (FONT_CHANGE_RATE);

					headLine1TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							CONFIG.articleTitleSize);
					contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							CONFIG.articleContentSize);
					// The second headline is made visible by setText only when the article has
					// one, so a hidden one is not resized.
					if (headLine2TextView.getVisibility() == View.VISIBLE) {
						headLine2TextView.setTextSize(
								TypedValue.COMPLEX_UNIT_PX,
								CONFIG.articleTitleSize);
					}
				}
			}
		});

		increaseImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// At 70 this still passes and grows to 84; only then do further taps do nothing.
				if (CONFIG.articleTitleSize <= FONT_TOP_LIMIT) {

					increaseImageView.startAnimation(((MainApplicatoin) parentActivity
							.getApplicationContext()).getNormalClickAnim());

					CONFIG.articleTitleSize += CONFIG.articleTitleSize
							* (FONT_CHANGE_RATE);
					CONFIG.articleContentSize += CONFIG.articleContentSize
							* (FONT_CHANGE_RATE);

					headLine1TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							CONFIG.articleTitleSize);
					contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							CONFIG.articleContentSize);
					if (headLine2TextView.getVisibility() == View.VISIBLE) {
						headLine2TextView.setTextSize(
								TypedValue.COMPLEX_UNIT_PX,
								CONFIG.articleTitleSize);
					}
				}
			}
		});

		sendMailIamgeView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				sendMailIamgeView.startAnimation(((MainApplicatoin) parentActivity
						.getApplicationContext()).getNormalClickAnim());

				// The body comes from CONFIG.getShareText with the edition date, headline and
				// content; recipient and subject are left empty for the user to fill in the chosen
				// app.
				Intent mail_intent = new Intent(Intent.ACTION_SEND);
				String body_str = CONFIG
						.getShareText(
								parentActivity.getApplicationContext(),
								R.string.text_share_article_head,
								MainPDFActivity.getInstance().getDateInfo(),
								mArticle.getHeadline1(), mArticle.getContent());
				mail_intent.setType("text/html");
				mail_intent.putExtra(android.content.Intent.EXTRA_EMAIL,
						new String[] { "" });
				mail_intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
				mail_intent
						.putExtra(android.content.Intent.EXTRA_TEXT, body_str);

				parentActivity.startActivity(Intent.createChooser(mail_intent,
						"Send mail..."));

			}
		});

		// INVISIBLE rather than GONE, so the button keeps its place in the layout.
		if (CONFIG.IS_TWITTER_AVAILABLE) {

			twitterImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Not clickable until onPostExecute, so repeated taps cannot start several
					// tasks at once.
					twitterImageView.setClickable(false);
					twitterImageView.startAnimation(((MainApplicatoin) parentActivity
							.getApplicationContext()).getNormalClickAnim());

					AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
						@Override
						protected String doInBackground(Void... params) {

							// Builds the publish URL from file key, page number and article id and
							// shortens it off the UI thread; the result is "headline - url " or
							// null if shortening gave null.
							String post_title = mArticle.getHeadline1();
							String tiny_url = CONFIG.getTinyUrl(CONFIG.generatePublishUrl(MainPDFActivity.getInstance().getFileKey(), String.valueOf(mArticle.getPage_No()) ,mArticle.getArticleId()));
							if (tiny_url != null) {
								tiny_url = String.format("%s - %s ", post_title, tiny_url);
							}

							return tiny_url;
						}

						@Override
						protected void onPostExecute(String post) {

							// A null result starts nothing; the button is re-enabled in both
							// cases.
							if (post != null) {
								Intent twitterIntent = new Intent(parentActivity
										.getApplicationContext().getString(
												R.string.twitter_intent_action));

								twitterIntent.putExtra("twitter_post_content",
										post);
								parentActivity
										.startActivity(twitterIntent);

							}

							twitterImageView.setClickable(true);
						}
					};

					task.execute();

				}
			});

		} else {
			twitterImageView.setVisibility(View.INVISIBLE);
		}

		if (CONFIG.IS_FACEBOOK_AVAILABLE) {

			facebookImageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					facebookImageView.startAnimation(((MainApplicatoin) parentActivity
							.getApplicationContext()).getNormalClickAnim());

					Facebook facebook = CONFIG
							.getFacebook(parentActivity.getApplicationContext());

					// A valid session posts at once; otherwise loginToFacebook restores or
					// requests one first.
					if (facebook.isSessionValid()) {
						post_facebook();
					} else {
						loginToFacebook();
					}

				}

			});
		} else {
			facebookImageView.setVisibility(View.INVISIBLE);
		}

		closeImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeImageView.startAnimation(((MainApplicatoin) parentActivity
						.getApplicationContext()).getNormalClickAnim());
				// dismiss triggers onDestroyView, which shuts down speech.
				dismiss();
			}
		});

		readIamgeView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				readIamgeView.startAnimation(((MainApplicatoin) parentActivity
						.getApplicationContext()).getNormalClickAnim());

				// Read the headline and content aloud once the delay has elapsed
				CountDownTimer timer = new CountDownTimer(TIMER_LENGTH_READER,
						TIMER_INTERVAL_READER) {
					@Override
					public void onFinish() {
						// Headline and content are joined with no separator between them.
						speakOut(headLine1TextView.getText().toString()
								+ contentTextView.getText().toString());
					}
				
					@Override
					public void onTick(long millisUntilFinished) {

					}
				};
				timer.start();
			}
		});
		return rootView;

	}

	/**
	 * Does nothing beyond the superclass.
	 */
	@Override
	public void onStop() {

		super.onStop();
	}

	protected void setText() {

		// With nothing set and nothing persisted, the method returns and the views keep their
		// layout text.
		if (mArticle == null) {
			mArticle = EditionStateKeeper.getInstance(getActivity())
					.readArticleFromPersist();
			if (mArticle == null)
				return;
		}

		String contnet = mArticle.getContent() == null ? "\n\n"
				+ CONFIG.COPYRIGHT_STR
				: mArticle.getContent() + "\n\n" + CONFIG.COPYRIGHT_STR;
		contnet = contnet.replace("\n", "<br />");

		headLine1TextView.setText(Html.fromHtml(mArticle.getHeadline1()));
		headLine1TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				CONFIG.articleTitleSize);

		contentTextView.setText(Html.fromHtml(contnet));
		contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				CONFIG.articleContentSize);
		// Must run after setText, since it scans the text already in the view for web and email
		// addresses.
		Linkify.addLinks(contentTextView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);

		// Null or empty second headlines leave the view's visibility as the layout set it.
		if (mArticle.getHeadline2() != null
				&& mArticle.getHeadline2().length() > 0
				&& !mArticle.getHeadline2().equals("")) {
			headLine2TextView.setVisibility(View.VISIBLE);
			headLine2TextView.setText(mArticle.getHeadline2());
			headLine2TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					CONFIG.articleTitleSize);

		}

	}

	/**
	 * Restores a stored token and expiry first. A stored expiry of 0 means none was saved.
	 * Authorize is only called if the session is still invalid; a valid one posts at once.
	 */
	public void loginToFacebook() {
		// Preferences named after the package; the access_token and access_expires keys are the
		// ones onComplete writes back.
		SharedPreferences mPrefs = parentActivity.getSharedPreferences(
				parentActivity.getPackageName(), Context.MODE_PRIVATE);
		String access_token = mPrefs.getString("access_token", null);
		long expires = mPrefs.getLong("access_expires", 0);

		final Facebook facebook = CONFIG
				.getFacebook(parentActivity.getApplicationContext());

		if (access_token != null) {
			facebook.setAccessToken(access_token);
		}

		if (expires != 0) {
			facebook.setAccessExpires(expires);
		}

		if (!facebook.isSessionValid()) {

			// Asks for publish_stream through a forced dialog; cancel does nothing and errors are
			// only logged, so no post is made in those cases.
			facebook.authorize(parentActivity, new String[] { "publish_stream" },
					Facebook.FORCE_DIALOG_AUTH, new Facebook.DialogListener() {
						@Override
						public void onCancel() {
						}

						@Override
						public void onComplete(Bundle values) {

							// Saves the new token and expiry so the next call can skip the login
							// dialog.
							SharedPreferences.Editor editor = mPrefs.edit();
							editor.putString("access_token",
									facebook.getAccessToken());
							editor.putLong("access_expires",
									facebook.getAccessExpires());
							editor.commit();

							post_facebook();

						}

						@Override
						public void onError(DialogError error) {
							LOG.e(TAG, "Facebook got Error : %s",
									error.getMessage());
						}

						@Override
						public void onFacebookError(FacebookError fberror) {
							LOG.e(TAG, "Facebook got Facebook Error : %s",
									fberror.getMessage());
						}

					});
		} else {
			post_facebook();
		}
	}

	/**
	 * Opens the stream.publish feed dialog with a JSON attachment of message, headline and article
	 * URL; it uses its own Facebook object built from the app id rather than the one from CONFIG.
	 */
	private void post_facebook() {
		Bundle parameters = new Bundle();
		parameters.putString("method", "stream.publish");
		Facebook facebook = new Facebook(getResources().getString(
				R.string.facebook_app_id));

		JSONObject attachment = new JSONObject();
		String href = CONFIG.generatePublishUrl(MainPDFActivity.getInstance().getFileKey(), String.valueOf(mArticle.getPage_No()) ,mArticle.getArticleId());


		try {
			attachment.put("message", "Messages");
			attachment.put("name", mArticle.getHeadline1());
			attachment.put("href", href);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		parameters.putString("attachment", attachment.toString());

		facebook.dialog(parentActivity, "stream.publish", parameters,
				new UiServerListener());
	}

	/**
	 * Handles the feed dialog result; a returned post_id is fetched through an AsyncFacebookRunner
	 * on the CONFIG Facebook object.
	 */
	public class UiServerListener implements Facebook.DialogListener {
		@Override
		public void onComplete(Bundle values) {
			String postId = values.getString("post_id");
			if (postId != null) {
				AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(
						CONFIG.getFacebook(parentActivity
								.getApplicationContext()));
				mAsyncRunner.request(postId, new PostRequestListener());
			} else {
				parentActivity.runOnUiThread(new Runnable() {
					public void run() {
					}
				});
			}
		}

		@Override
		public void onError(DialogError e) {
			e.printStackTrace();
		}

		@Override
		public void onFacebookError(FacebookError e) {
			e.printStackTrace();
		}

		@Override
		public void onCancel() {

		}
	}

	/**
	 * Parses the fetched post and reads its id; any failure in parsing is caught and ignored, and
	 * the other errors only print a stack trace.
	 */
	public class PostRequestListener implements AsyncFacebookRunner.RequestListener {

		@Override
		public void onComplete(final String response, final Object state) {
			try {
				Util.parseJson(response).getString("id");
				parentActivity.runOnUiThread(new Runnable() {
					public void run() {
					}
				});
			} catch (Throwable t) {
			}
		}

		@Override
		public void onIOException(IOException e, Object state) {
			e.printStackTrace();
		}

		@Override
		public void onFileNotFoundException(FileNotFoundException e,
				Object state) {
			e.printStackTrace();
		}

		@Override
		public void onMalformedURLException(MalformedURLException e,
				Object state) {
			e.printStackTrace();
		}

		@Override
		public void onFacebookError(FacebookError e, Object state) {
			e.printStackTrace();
		}
	}

	@Override
	public void onInit(int status) {
		// On success selects US English; missing data or no support is only logged and the engine
		// is kept.
		if (status == TextToSpeech.SUCCESS) {

			int result = tts.setLanguage(Locale.US);

			if (result == TextToSpeech.LANG_MISSING_DATA
					|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
				LOG.e("TTS", "This Language is not supported");
			}

		} else {
			LOG.e("TTS", "Initilization Failed!");
		}

	}

	/**
	 * QUEUE_FLUSH drops any speech still queued, so a new read replaces one in progress.
	 */
	private void speakOut(String str) {
		if (str != null)
			tts.speak(str, TextToSpeech.QUEUE_FLUSH, null);
	}
}
