package com.dorvinor.newspaper;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.dorvinor.newspaper.activity.HomeActivity;
import com.dorvinor.newspaper.activity.LoginActivity;
import com.dorvinor.newspaper.activity.MainPDFActivity;
import com.dorvinor.newspaper.activity.NewsFeedActivity;
import com.dorvinor.newspaper.host.Host;
import com.dorvinor.newspaper.host.NewspaperTestRunner;
import com.dorvinor.newspaper.model.NewsFeedObj;
import com.dorvinor.newspaper.model.NewsFeedObj.NewsFeedState;
import com.dorvinor.newspaper.service.DownloadService;
import com.dorvinor.newspaper.stubs.NewsServer;
import com.dorvinor.newspaper.stubs.StandIns;
import com.dorvinor.newspaper.view.TrialNewsFeedView;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.dorvinor.newspaper.NewsstandTest.asked;
import static com.dorvinor.newspaper.NewsstandTest.clickOk;
import static com.dorvinor.newspaper.NewsstandTest.prefs;
import static com.dorvinor.newspaper.NewsstandTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Signing in and the trial edition on the sign-in tab of a reader not signed in, with the
 * refusals: a wrong password, no server, and an earlier issue for the trial.
 */
@RunWith(NewspaperTestRunner.class)
public class SignInTest {

	@Test
	public void signInRestartsHomeWithTheSubscriberTabs() {
		Host host = new Host("signin");
		NewspaperStart.startUntilHome(host);
		HomeActivity before = (HomeActivity) host.top();
		// Before signing in, the Settings tab button is hidden.
		assertEquals(View.GONE, before.findViewById(R.id.radio_button_3).getVisibility());
		// Only requests logged after this mark count in the asked checks below.
		int mark = NewsServer.REQUESTS.size();
		List<String> screens = signIn(host, "reader@news.example", "secret");
		host.runUntil("the home with the newsstand, the wait screen closed", () -> host.top() instanceof HomeActivity
				&& host.top() != before && tab(host) instanceof NewsFeedActivity && screens.contains("-WaitActivity"), 30000);
		// The first screen created after the tap is the wait screen.
		assertEquals("+WaitActivity", screens.get(0));
		assertTrue(asked(mark, "POST login\\.php json"));
		SharedPreferences prefs = prefs(host);
		assertTrue(prefs.getBoolean("authenticated", false));
		assertEquals("reader@news.example", prefs.getString("email", null));
		assertEquals("Reader Example", prefs.getString("displayname", null));
		assertEquals("Premium digital subscription", prefs.getString("subscriptionname", null));
		// The account details from the server are stored, but the password is not.
		assertFalse(prefs.contains("password"));
		assertEquals(5, ((HomeActivity) host.top()).getTabWidget().getTabCount());
		assertEquals(View.VISIBLE, host.top().findViewById(R.id.radio_button_3).getVisibility());
	}

	@Test
	public void signInWithoutTheServerShowsTheServerDownDialog() {
		Host host = new Host("signin-down");
		NewspaperStart.startUntilHome(host);
		StandIns.stop();
		try {
			signIn(host, "reader@news.example", "secret");
			String serverDown = host.app().getString(R.string.title_server_down);
			host.runUntil("the server-down dialog", () -> host.texts().contains(serverDown), 5000);
			assertFalse(prefs(host).getBoolean("authenticated", false));
		} finally {
			StandIns.start();
		}
	}

	@Test
	public void trialShowsTheLatestIssueDownloadsAndOpensIt() {
		Host host = new Host("trial");
		NewspaperStart.startUntilHome(host);
		String latest = NewsServer.issueIds().get(0);
		TrialNewsFeedView trial = (TrialNewsFeedView) tab(host).findViewById(R.id.nfv_1);
		// The cover drawable appears only once the latest issue's thumbnail has loaded, so the
		// view's id can be checked after it.
		host.runUntil("the latest cover", () -> ((ImageView) trial.findViewById(R.id.img_newsfeed_thumb)).getDrawable() != null, 5000);
		assertEquals(latest, trial.getObjId());
		NewsFeedObj obj = NewsFeedObj.getObj(DownloadService.getInstance().getNewsFeedObjList(), latest);
		int mark = NewsServer.REQUESTS.size();
		trial.performClick();
		host.runUntil("the trial edition ready", () -> obj.getNewsFeedState() == NewsFeedState.goodToRead, 30000);
		// The first tap downloads the edition zip named after the issue id. The dot is escaped
		// because the pattern is a regular expression.
		assertTrue(asked(mark, "GET editions/" + latest + "\\.zip"));
		// A second tap on the now-ready edition opens the reader, with the issue id passed as
		// "file_key".
		trial.performClick();
		host.runUntil("the reader", () -> host.top() instanceof MainPDFActivity, 10000);
		assertEquals(latest, host.top().getIntent().getStringExtra("file_key"));
	}

	@Test
	public void wrongPasswordAndEarlierTrialIssueAreRefused() {
		Host host = new Host("signin-refused");
		NewspaperStart.startUntilHome(host);
		List<String> screens = signIn(host, "reader@news.example", "wrong");
		host.runUntil("the server's error, the wait screen closed", () -> host.texts().contains(NewsServer.ERROR_LOGIN)
				&& host.texts().contains("Warning") && host.top() instanceof HomeActivity, 30000);
		// Exactly two entries are expected: the wait screen created and then destroyed, with no
		// new home created.
		assertEquals(Arrays.asList("+WaitActivity", "-WaitActivity"), screens);
		assertFalse(prefs(host).getBoolean("authenticated", false));
		// Dismisses the warning so the tab can be used again.
		clickOk(host);

		NewsFeedObj earlier = DownloadService.getInstance().getNewsFeedObjList().get(1);
		assertEquals(NewsServer.issueIds().get(1), earlier.getId());
		int mark = NewsServer.REQUESTS.size();
		// The sign-in tab shows only the latest issue: the earlier one is made available (as its
		// cover would) and asked for.
		DownloadService.getInstance().requestChange(earlier, DownloadService.RequestEvent.notify);
		DownloadService.getInstance().requestChange(earlier, DownloadService.RequestEvent.click);
		host.runUntil("the trial refusal", () -> host.texts().contains(NewsServer.ERROR_TRIAL)
				&& earlier.getNewsFeedState() == NewsFeedState.available, 10000);
		assertTrue(asked(mark, "POST retrieve_issue\\.php json"));
		// No edition zip may be requested after the mark; ".*" matches any edition path.
		assertFalse(asked(mark, "GET editions/.*"));
	}

	/**
	 * Types the account into the sign-in tab and taps Sign in; the list gets "+Name" and "-Name"
	 * as screens open and close from then on.
	 */
	private static List<String> signIn(Host host, String email, String password) {
		Activity login = tab(host);
		assertTrue(login instanceof LoginActivity);
		((EditText) login.findViewById(R.id.et_emial)).setText(email);
		((EditText) login.findViewById(R.id.et_pwd)).setText(password);
		// Nothing unregisters these callbacks, so the list keeps growing with every screen this
		// application opens or closes afterwards.
		List<String> screens = new ArrayList<>();
		host.app().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity a, Bundle b) { screens.add("+" + a.getClass().getSimpleName()); }
			public void onActivityDestroyed(Activity a) { screens.add("-" + a.getClass().getSimpleName()); }
			public void onActivityStarted(Activity a) { }
			public void onActivityResumed(Activity a) { }
			public void onActivityPaused(Activity a) { }
			public void onActivityStopped(Activity a) { }
			public void onActivitySaveInstanceState(Activity a, Bundle b) { }
		});
		// Typing and registering happen before the click, so the wait screen opened by the tap is
		// the list's first entry.
		login.findViewById(R.id.btn_signin).performClick();
		return screens;
	}
}
