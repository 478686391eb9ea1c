/*
 * Robolectric tests of the Settings tab: each one signs in against the stub news server and then
 * checks what each switch stores in the shared preferences and how the download service reacts.
 * signInToSettings is the common start: it runs the app to its home, signs in, and returns the
 * Settings activity of the home that replaces it. After that, the tests click switches and use
 * host.runUntil to wait for download or delete work that runs in the background. The stub server's
 * zip speed is a static value shared by all tests, so fullSpeed resets it after each one.
 */
package com.dorvinor.newspaper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorvinor.newspaper.activity.HomeActivity;
import com.dorvinor.newspaper.activity.LoginActivity;
import com.dorvinor.newspaper.activity.SettingsActivity;
import com.dorvinor.newspaper.activity.WaitActivity;
import com.dorvinor.newspaper.host.Host;
import com.dorvinor.newspaper.host.NewspaperTestRunner;
import com.dorvinor.newspaper.model.NewsFeedObj;
import com.dorvinor.newspaper.model.NewsFeedObj.NewsFeedState;
import com.dorvinor.newspaper.service.DownloadService;
import com.dorvinor.newspaper.stubs.NewsServer;
import com.dorvinor.newspaper.util.FileManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Newspaper program's Settings tab and the service's auto-download and auto-delete. */
@RunWith(NewspaperTestRunner.class)
public class SettingsTest {

	/**
	 * Each test instance has its own Host, which gives access to the application, the top
	 * activity, the visible texts and the timed waits.
	 */
	private final Host host = new Host("settings");

	@After
	public void fullSpeed() {
		// One test throttles the stub server so that a download stays visible in its downloading
		// state. This field is static, so setting it back to zero after every test keeps that
		// throttle out of later tests.
		NewsServer.sZipBytesPerSecond = 0;
	}

	private SharedPreferences prefs() {
		// This is the same file the app writes: named after the package, in private mode. The key
		// assertions below such as "iswifionly" and "isautodownload" read from it.
		return host.app().getSharedPreferences(host.app().getPackageName(), Context.MODE_PRIVATE);
	}

	/** Signs in on the sign-in tab and opens the Settings tab of the home that comes back. */
	private Activity signInToSettings() {
		NewspaperStart.startUntilHome(host);
		Activity home = host.top();
		// The sign-in form is not in the top activity itself; it lives in the home's embedded
		// local activity, so its fields are looked up through the LocalActivityManager.
		Activity login = ((HomeActivity) home).getLocalActivityManager().getCurrentActivity();
		((EditText) login.findViewById(R.id.et_emial)).setText("reader@news.example");
		((EditText) login.findViewById(R.id.et_pwd)).setText("secret");
		login.findViewById(R.id.btn_signin).performClick();
		// Signing in replaces the home with a new HomeActivity. Waiting for an instance different
		// from the one captured before the click keeps the method from opening a tab of the old
		// home.
		host.runUntil("home signed in", () -> host.top() instanceof HomeActivity && host.top() != home, 15000);
		// The radio_button_3 tab is the Settings tab, as the test below asserts by checking for
		// SettingsActivity.
		return HomeTabsTest.tab(host, R.id.radio_button_3);
	}

	@Test
	public void settingsShowTheAccountAndSwitchTheArticleHighlight() {
		Activity settings = signInToSettings();
		assertTrue(settings instanceof SettingsActivity);
		assertEquals("Reader Example", ((TextView) settings.findViewById(R.id.tv_settings_login_name)).getText().toString());
		assertEquals("Premium digital subscription",
				((TextView) settings.findViewById(R.id.tv_settings_subscription_name)).getText().toString());

		settings.findViewById(R.id.swt_highlight).performClick();
		// The first click turns the highlight off. Both the stored preference and the in-memory
		// CONFIG flag must change. The default of true means a missing key fails the assertion
		// rather than passing by accident.
		assertFalse(prefs().getBoolean(CONFIG.SHOWHIGHLIGHT, true));
		assertFalse(CONFIG.SHOW_ARTICLE_BOX);
		settings.findViewById(R.id.swt_highlight).performClick();
		// The second click turns it back on. The default here is false, so only a true actually
		// written to the preferences passes.
		assertTrue(prefs().getBoolean(CONFIG.SHOWHIGHLIGHT, false));
		assertTrue(CONFIG.SHOW_ARTICLE_BOX);
	}

	@Test
	public void theHighlightChoiceStoredInAnEarlierRunHidesOrShowsTheArticleBoxesAtStart() {
		prefs().edit().putBoolean(CONFIG.SHOWHIGHLIGHT, false).commit();
		// Calling the application's onCreate again makes it read the stored choice the way a new
		// process would.
		host.app().onCreate();
		View page = ReaderTest.pageView(ReaderTest.openTrialEdition(host));
		// Page 1 without its two article boxes: the continuation and the picture box.
		assertEquals(2, drawnBoxes(page));
		prefs().edit().putBoolean(CONFIG.SHOWHIGHLIGHT, true).commit();
		host.app().onCreate();
		// The same page view is drawn again after the second onCreate: the 2 boxes seen before
		// plus the 2 article boxes give 4.
		assertEquals(4, drawnBoxes(page));
	}

	private static int drawnBoxes(View page) {
		// Draws the laid-out page into an off-screen bitmap of the view's size. Robolectric's
		// shadow canvas records draw calls, and the number of rounded rectangles it saw is used as
		// the number of boxes drawn.
		Canvas canvas = new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888));
		page.draw(canvas);
		return shadowOf(canvas).getRoundRectPaintHistoryCount();
	}

	@Test
	public void wifiOnlyKeepsDownloadsOffTheMobileNetwork() {
		Activity settings = signInToSettings();
		settings.findViewById(R.id.swt_wifi_only).performClick();
		// The Wi-Fi only switch stores its state under "iswifionly".
		assertTrue(prefs().getBoolean("iswifionly", false));
		NewsFeedObj issue = DownloadService.getInstance().getNewsFeedObjList().get(0);
		Activity stand = HomeTabsTest.tab(host, R.id.radio_button_1);
		stand.findViewById(R.id.nfv_1).performClick();
		// Wi-Fi only is on and no Wi-Fi network is active, so tapping the newest cover shows the
		// no-connection text. The issue must stay available, meaning no download started.
		host.runUntil("the no-connection dialog", () -> host.texts().contains(
				host.app().getString(R.string.text_no_internet_conn)), 5000);
		assertEquals(NewsFeedState.available, issue.getNewsFeedState());

		// Makes the active network a connected Wi-Fi one through the ConnectivityManager shadow.
		// The same tap must then download the issue until it is readable.
		shadowOf((ConnectivityManager) host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTED));
		stand.findViewById(R.id.nfv_1).performClick();
		host.runUntil("the download on Wi-Fi", () -> issue.getNewsFeedState() == NewsFeedState.goodToRead, 20000);
	}

	@Test
	public void autoDownloadFetchesTheNewestIssueUntilSwitchedOffAndLogoutCancelsAndSignsOut() {
		Activity settings = signInToSettings();
		NewsFeedObj newest = DownloadService.getInstance().getNewsFeedObjList().get(0);
		// Index 0 of the service's list is the server's first issue, the one the auto-download is
		// expected to pick.
		assertEquals(NewsServer.issueIds().get(0), newest.getId());
		// At 20000 bytes per second the download lasts long enough to be caught in its downloading
		// state before the switch is turned off.
		NewsServer.sZipBytesPerSecond = 20000;
		settings.findViewById(R.id.swt_auto_download).performClick();
		assertTrue(prefs().getBoolean("isautodownload", false));
		// Reads the private thread field right after switching on, keeping a handle to the loop so
		// the test can later check that switching off ends it.
		Thread loop = ReflectionHelpers.getField(DownloadService.getInstance(), "mAutoDownloadThread");
		host.runUntil("the newest issue downloading by itself",
				() -> newest.getNewsFeedState() == NewsFeedState.downloading, 10000);
		settings.findViewById(R.id.swt_auto_download).performClick();
		assertFalse(prefs().getBoolean("isautodownload", true));
		// Switching off must stop the loop thread within 3 seconds.
		host.runUntil("the auto-download loop ended", () -> !loop.isAlive(), 3000);

		// Logout should show the wait screen, clear the authenticated flag, put the trial address
		// back as the email, and return the issue being downloaded to available.
		settings.findViewById(R.id.btn_logout).performClick();
		host.run(200);
		assertTrue(host.top() instanceof WaitActivity);
		assertFalse(prefs().getBoolean("authenticated", true));
		assertEquals(CONFIG.TRAIL_EMAIL_ADDR, prefs().getString("email", null));
		assertEquals(NewsFeedState.available, newest.getNewsFeedState());
		host.runUntil("home with the sign-in tab", () -> host.top() instanceof HomeActivity
				&& ((HomeActivity) host.top()).getLocalActivityManager().getCurrentActivity() instanceof LoginActivity, 10000);
		// Auto-download is off: the home that came back (which wakes the loop) downloads nothing.
		host.run(2000);
		assertEquals(NewsFeedState.available, newest.getNewsFeedState());
	}

	@Test
	public void autoDeleteRemovesEditionsOlderThanTheChosenPeriodWhenTheServiceStarts() {
		Activity settings = signInToSettings();
		TextView period = (TextView) settings.findViewById(R.id.btn_auto_delete_time);
		// "Never" is the shown period before any choice is made.
		assertEquals("Never", period.getText().toString());
		period.performClick();
		PopupWindow popup = shadowOf(host.app()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView list = (ListView) popup.getContentView().findViewById(R.id.listview_auto_delete);
		// Taps row 1 of the popup list, with position and id both 1. That closes the popup, shows
		// "1 day", and stores type 1 under "auto_delete_time_type".
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertFalse(popup.isShowing());
		assertEquals("1 day", period.getText().toString());
		assertEquals(1, prefs().getInt("auto_delete_time_type", 0));

		// Today's edition and one of two days ago are downloaded from the newsstand.
		Activity stand = HomeTabsTest.tab(host, R.id.radio_button_1);
		// The nfv_1 and nfv_3 covers map to list indexes 0 and 2, the issues checked below.
		stand.findViewById(R.id.nfv_1).performClick();
		stand.findViewById(R.id.nfv_3).performClick();
		List<NewsFeedObj> issues = DownloadService.getInstance().getNewsFeedObjList();
		host.runUntil("both editions downloaded", () -> issues.get(0).getNewsFeedState() == NewsFeedState.goodToRead
				&& issues.get(2).getNewsFeedState() == NewsFeedState.goodToRead, 30000);
		File today = new File(FileManager.getArchiveDir() + issues.get(0).getFileKey());
		File old = new File(FileManager.getArchiveDir() + issues.get(2).getFileKey());
		assertTrue(old.isDirectory());

		// The system starts the service again (as after the app's process ended): its first pass deletes.
		Robolectric.buildService(DownloadService.getInstance().getClass()).create();
		// Only the two-day-old edition is past the 1-day period: it is deleted while today's
		// folder stays.
		host.runUntil("the old edition deleted", () -> !old.exists(), 5000);
		assertTrue(today.isDirectory());
		GridView library = (GridView) HomeTabsTest.tab(host, R.id.radio_button_2).findViewById(R.id.library_gridView);
		host.runUntil("the library", () -> library.getAdapter() != null, 2000);
		// The library grid must then list just one edition, today's.
		assertEquals(1, library.getAdapter().getCount());
		assertEquals(issues.get(0).getId(), ((NewsFeedObj) library.getAdapter().getItem(0)).getId());
	}
}
