/*
 * Robolectric tests of sharing an article from its popup in the reader. openArticle starts the
 * app, downloads the latest edition from the sign-in tab, and opens article a1 on page 1 through
 * DownloadService.startToRead. It also records the popup's headline in mHeadline, which the later
 * assertions compare with the text offered for posting. The Twitter tests store tokens in the
 * preferences, or leave them out, to choose between the post dialog and the sign-in path, and they
 * check the results against the LinkShortener and TwitterPostServer stubs. The Facebook test
 * clears the in-memory token to show that the token stored in the preferences is reused.
 */
package com.dorvinor.newspaper;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvinor.newspaper.activity.HomeActivity;
import com.dorvinor.newspaper.activity.MainPDFActivity;
import com.dorvinor.newspaper.activity.TwitterAuthActivity;
import com.dorvinor.newspaper.host.Host;
import com.dorvinor.newspaper.host.NewspaperTestRunner;
import com.dorvinor.newspaper.model.NewsFeedObj;
import com.dorvinor.newspaper.model.NewsFeedObj.NewsFeedState;
import com.dorvinor.newspaper.service.DownloadService;
import com.dorvinor.newspaper.stubs.LinkShortener;
import com.dorvinor.newspaper.stubs.TwitterPostServer;
import com.dorvinor.newspaper.view.ContentDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Sharing an article from its popup: on Twitter and on Facebook. */
@RunWith(NewspaperTestRunner.class)
public class SharingTest {

	private final Host host = new Host("sharing");
	/**
	 * Set by openArticle from the popup's headline1 view; null until openArticle has run.
	 */
	private String mHeadline;

	private SharedPreferences prefs() {
		return host.app().getSharedPreferences(host.app().getPackageName(), Context.MODE_PRIVATE);
	}

	/** Downloads the free latest edition from the sign-in tab and opens article a1 (page 1) in its popup. */
	private Dialog openArticle() {
		NewspaperStart.startUntilHome(host);
		HomeActivity home = (HomeActivity) host.top();
		home.getLocalActivityManager().getCurrentActivity().findViewById(R.id.nfv_1).performClick();
		NewsFeedObj latest = DownloadService.getInstance().getNewsFeedObjList().get(0);
		host.runUntil("the latest edition", () -> latest.getNewsFeedState() == NewsFeedState.goodToRead, 30000);
		// Opens page 1 at article a1. The wait needs both the reader on top and the ContentDialog
		// singleton's dialog showing before the popup can be used.
		DownloadService.getInstance().startToRead(latest, 1, "a1");
		host.runUntil("the article popup", () -> host.top() instanceof MainPDFActivity
				&& ContentDialog.getInstance().getDialog() != null && ContentDialog.getInstance().getDialog().isShowing(), 5000);
		Dialog popup = ContentDialog.getInstance().getDialog();
		mHeadline = ((TextView) popup.findViewById(R.id.headline1)).getText().toString();
		return popup;
	}

	private String publishUrl() {
		// Casts the top activity, so it must be called while the reader is on top. Page "1" and
		// article "a1" match what openArticle opened.
		return CONFIG.generatePublishUrl(((MainPDFActivity) host.top()).getFileKey(), "1", "a1");
	}

	@Test
	public void twitterPostsTheHeadlineWithAShortLinkAndCountsTheCharactersLeft() {
		// With both Twitter tokens stored before the tap, the tap is expected to reach the post
		// dialog rather than a sign-in.
		prefs().edit().putString("twitter_token", "token").putString("twitter_secret_token", "secret").commit();
		Dialog popup = openArticle();
		String publishUrl = publishUrl();
		popup.findViewById(R.id.totwitter).performClick();
		host.runUntil("the post dialog", () -> host.top() instanceof TwitterAuthActivity && host.dialogs().size() > 0, 10000);
		// The post dialog is taken as the most recently shown dialog.
		Dialog post = host.dialogs().get(host.dialogs().size() - 1);
		EditText content = (EditText) post.findViewById(R.id.et_twitter_content);
		TextView left = (TextView) post.findViewById(R.id.tv_twitter_content_desc);
		String text = content.getText().toString();
		assertTrue(text, text.startsWith(mHeadline + " - " + LinkShortener.SHORT_PREFIX));
		// The text after the headline and " - " (3 characters) is the short link. The stub's
		// longUrlOf must map it back to this article's publish URL.
		assertEquals(publishUrl, LinkShortener.longUrlOf(text.substring(mHeadline.length() + 3).trim()));
		assertEquals((CONFIG.NUM_TWITTER_LIMIT - text.length()) + " characters left", left.getText().toString());
		content.setText("Worth a read");
		// "Worth a read" is 12 characters, so 140 minus 12 leaves 128, which also fixes
		// NUM_TWITTER_LIMIT at 140.
		assertEquals("128 characters left", left.getText().toString());

		post.findViewById(R.id.btn_post_twitter).performClick();
		// The stub server records each posted text; after posting, the Twitter screen closes back
		// to the reader.
		host.runUntil("the tweet posted and the reader back", () -> TwitterPostServer.POSTED.contains("Worth a read")
				&& host.top() instanceof MainPDFActivity, 10000);
	}

	@Test
	public void twitterReportsAnUnreachableSignInAndAFailedTweet() {
		Dialog popup = openArticle();
		// No tokens are stored in this test, so the tap goes through sign-in, which here ends in a
		// message starting "Twitter sign-in failed".
		popup.findViewById(R.id.totwitter).performClick();
		host.runUntil("the sign-in failure", () -> host.top() instanceof TwitterAuthActivity
				&& host.texts().stream().anyMatch(t -> t.startsWith("Twitter sign-in failed")), 20000);
		host.dialogs().get(host.dialogs().size() - 1).cancel();
		host.runUntil("the reader back", () -> host.top() instanceof MainPDFActivity, 5000);
		// A failed sign-in must leave no token in the preferences.
		assertEquals(null, prefs().getString("twitter_token", null));

		// Signed in now, but the tweet is over 140 characters: Twitter refuses it.
		prefs().edit().putString("twitter_token", "token").putString("twitter_secret_token", "secret").commit();
		popup.findViewById(R.id.totwitter).performClick();
		host.runUntil("the post dialog", () -> host.top() instanceof TwitterAuthActivity && host.dialogs().size() > 0, 10000);
		Dialog post = host.dialogs().get(host.dialogs().size() - 1);
		((EditText) post.findViewById(R.id.et_twitter_content)).setText(new String(new char[150]).replace('\0', 'x'));
		assertEquals("-10 characters left", ((TextView) post.findViewById(R.id.tv_twitter_content_desc)).getText().toString());
		post.findViewById(R.id.btn_post_twitter).performClick();
		// The stub refuses the over-long tweet, and the app reports it in a toast.
		host.runUntil("the failure toast", () -> "The tweet could not be posted.".equals(ShadowToast.getTextOfLatestToast()), 10000);
	}

	@Test
	public void facebookSignsInKeepsTheTokenAndPublishesTheArticle() {
		// Clearing the in-memory token makes the Facebook tap go through sign-in, which should
		// store a token and a future expiry time in the preferences.
		CONFIG.getFacebook(host.app()).setAccessToken(null);
		Dialog popup = openArticle();
		String publishUrl = publishUrl();
		popup.findViewById(R.id.tofacebook).performClick();
		host.run(300);
		assertNotNull(prefs().getString("access_token", null));
		assertTrue(prefs().getLong("access_expires", 0) > System.currentTimeMillis());
		ShadowAlertDialog publish = org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Facebook stream.publish", publish.getTitle().toString());
		assertEquals(mHeadline + "\n" + publishUrl, publish.getMessage().toString());
		// The positive button publishes. The wait ends when the AsyncFacebookRunner log shows the
		// request answered, after which the dialog must be closed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.runUntil("the post request", () -> ShadowLog.getLogsForTag("AsyncFacebookRunner").stream()
				.anyMatch(log -> log.msg.contains("answered")), 5000);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// The program starts again: no session in memory, the token kept in the preferences.
		CONFIG.getFacebook(host.app()).setAccessToken(null);
		popup.findViewById(R.id.tofacebook).performClick();
		host.run(300);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(mHeadline + "\n" + publishUrl, org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog())
				.getMessage().toString());
	}
}
