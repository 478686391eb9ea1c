/*
 * Tests the newsstand of a signed-in reader. Reader, the application class set by @Config, writes
 * the authenticated flag and an address into the preferences before calling the parent onCreate.
 * Stranger swaps in an address the server rejects. Tests note the size of NewsServer.REQUESTS
 * before an action, and asked then looks only at requests after that mark. Network loss is
 * simulated through the shadow ConnectivityManager, and the throttled download rate is restored in
 * a finally block.
 */
package com.dorvinor.newspaper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvinor.newspaper.activity.HomeActivity;
import com.dorvinor.newspaper.activity.NewsFeedActivity;
import com.dorvinor.newspaper.activity.SplashActivity;
import com.dorvinor.newspaper.dominion.DominionApplication;
import com.dorvinor.newspaper.host.Host;
import com.dorvinor.newspaper.host.NewspaperTestRunner;
import com.dorvinor.newspaper.model.NewsFeedObj;
import com.dorvinor.newspaper.model.NewsFeedObj.NewsFeedState;
import com.dorvinor.newspaper.service.DownloadService;
import com.dorvinor.newspaper.stubs.NewsServer;
import com.dorvinor.newspaper.stubs.StandIns;
import com.dorvinor.newspaper.util.FileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Refreshing the issue list and downloading an edition on the newsstand of a signed-in reader,
 * with their error paths.
 */
@RunWith(NewspaperTestRunner.class)
@Config(application = NewsstandTest.Reader.class)
public class NewsstandTest {

	/** The program as a reader finds it who signed in on an earlier day: the preferences hold the account. */
	public static class Reader extends DominionApplication {
		@Override
		public void onCreate() {
			// commit, unlike apply, writes synchronously, so both values are stored before
			// super.onCreate runs.
			getSharedPreferences(getPackageName(), MODE_PRIVATE).edit().putBoolean("authenticated", true)
					.putString("email", email()).commit();
			super.onCreate();
		}

		/**
		 * A package-private hook, so Stranger can supply another address while reusing onCreate.
		 */
		String email() {
			return "reader@news.example";
		}
	}

	/** A reader whose address the server no longer knows. */
	public static class Stranger extends Reader {
		@Override
		String email() {
			return "nobody@news.example";
		}
	}

	/**
	 * The fourteen slot ids in display order; the first test expects slot i to show the date i
	 * days before today.
	 */
	private static final int[] SLOTS = { R.id.nfv_1, R.id.nfv_2, R.id.nfv_3, R.id.nfv_4, R.id.nfv_5,
			R.id.nfv_6, R.id.nfv_7, R.id.nfv_8, R.id.nfv_9, R.id.nfv_10, R.id.nfv_11, R.id.nfv_12,
			R.id.nfv_13, R.id.nfv_14 };

	@Test
	public void issueListFillsTheSlotsAndRefreshAsksAgain() {
		Host host = new Host("newsstand");
		// The mark taken before start lets asked see only the requests made by this start.
		int start = NewsServer.REQUESTS.size();
		NewspaperStart.startUntilHome(host);
		assertTrue(asked(start, "POST retrieve_latest.php json"));
		assertEquals("reader@news.example", NewsServer.LAST_PARAMS.get("retrieve_latest.php").get("email"));
		// The issue list request carries the account's address and the device id from CONFIG.
		assertEquals(CONFIG.getDeviceId(host.app()), NewsServer.LAST_PARAMS.get("retrieve_latest.php").get("deviceid"));
		int mark = NewsServer.REQUESTS.size();
		Activity newsstand = tab(host);
		assertTrue(newsstand instanceof NewsFeedActivity);
		DateTimeFormatter display = DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", Locale.ENGLISH);
		for (int i = 0; i < SLOTS.length; i++) {
			final View slot = newsstand.findViewById(SLOTS[i]);
			// Each slot's cover arrives on its own, so its date and info are read only after its
			// thumbnail drawable is set.
			host.runUntil("cover of slot " + i, () -> ((ImageView) slot.findViewById(R.id.img_newsfeed_thumb)).getDrawable() != null, 5000);
			assertEquals(LocalDate.now().minusDays(i).format(display), text(slot, R.id.tv_newsfeed_date_info));
			// The info line is a page count, a newline and a size with one decimal in KB or MB,
			// such as 8 pages then 1.5 MB. The line itself serves as the failure message.
			assertTrue(text(slot, R.id.tv_info_page), text(slot, R.id.tv_info_page).matches("\\d+ pages\n\\d+\\.\\d (KB|MB)"));
		}
		newsstand.findViewById(R.id.tv_refresh_news).performClick();
		// The refresh button must send a list request beyond the mark taken after startup.
		host.runUntil("a second retrieve_latest", () -> asked(mark, "POST retrieve_latest.php json"), 5000);
	}

	@Test
	@Config(application = Stranger.class)
	public void refreshShowsTheServersErrorOrNoConnection() {
		Host host = new Host("newsstand-errors");
		// startUntilHome is not used here: the server refuses the unknown address, and a Warning
		// dialog with its error shows before home.
		StandIns.start();
		host.launch(SplashActivity.class);
		host.runUntil("the server's error", () -> host.texts().contains(NewsServer.ERROR_UNKNOWN_EMAIL)
				&& host.texts().contains("Warning"), 10000);
		clickOk(host);
		// The home screen is awaited only after the dialog is dismissed.
		host.runUntil("the home screen", () -> host.top() instanceof HomeActivity, 30000);
		// With no active network, refresh shows the no-connection text.
		setNetwork(host, null);
		tab(host).findViewById(R.id.tv_refresh_news).performClick();
		host.runUntil("the no-connection dialog", () -> host.texts().contains(noConnection(host)), 5000);
	}

	@Test
	public void downloadPausesResumesAndQueuesTheFourth() {
		Host host = new Host("download");
		NewspaperStart.startUntilHome(host);
		Activity newsstand = tab(host);
		List<NewsFeedObj> objs = DownloadService.getInstance().getNewsFeedObjList();
		String id = objs.get(0).getId();
		View first = newsstand.findViewById(SLOTS[0]);
		int mark = NewsServer.REQUESTS.size();
		// The old rate is saved so the finally block restores it even when a wait fails.
		int rate = NewsServer.sZipBytesPerSecond;
		// At 32 KB a second the three downloads stay slow enough to overlap, so the fourth tap
		// finds all three still running.
		NewsServer.sZipBytesPerSecond = 32 * 1024;
		try {
			for (int i = 0; i < 3; i++) {
				tap(host, newsstand, i, objs.get(i), NewsFeedState.downloading);
			}
			assertTrue(asked(mark, "POST retrieve_issue.php json"));
			assertTrue(asked(mark, "GET editions/" + id + "\\.zip"));
			host.runUntil("progress on slot 1", () -> ((ProgressBar) first.findViewById(R.id.progbar_download)).getProgress() > 0, 5000);
			assertEquals("Tap to pause", text(first, R.id.tv_hint_download));

			// A fourth tap while three are downloading gives queuedDownload; pausing the first
			// frees a place, and the queued one then starts.
			tap(host, newsstand, 3, objs.get(3), NewsFeedState.queuedDownload);
			assertEquals("Queued", text(newsstand.findViewById(SLOTS[3]), R.id.tv_hint_download));
			tap(host, newsstand, 0, objs.get(0), NewsFeedState.pauseDownload);
			assertEquals("Paused, tap to resume", text(first, R.id.tv_hint_download));
			host.runUntil("the queued one starting", () -> objs.get(3).getNewsFeedState() == NewsFeedState.downloading, 5000);

			// Back at the saved rate, the second issue finishing leaves room for the first to
			// resume.
			NewsServer.sZipBytesPerSecond = rate;
			host.runUntil("a free slot", () -> objs.get(1).getNewsFeedState() == NewsFeedState.goodToRead, 120000);
			first.performClick();
			// bytes=[1-9]\d*- needs a start offset above zero, for example bytes=65536-, so a
			// restart from byte 0 would not match.
			host.runUntil("a Range request", () -> asked(mark, "GET editions/" + id + "\\.zip bytes=[1-9]\\d*-"), 5000);
			host.runUntil("all four ready", () -> objs.subList(0, 4).stream().allMatch(
					o -> o.getNewsFeedState() == NewsFeedState.goodToRead), 120000);
		} finally {
			NewsServer.sZipBytesPerSecond = rate;
		}
		// Once all are ready, the PDF sits at archive/id/id.pdf, download_info.ser exists among
		// the app's files and the first slot's mask is hidden.
		host.run(500);
		assertTrue(new File(FileManager.getArchiveDir() + id + "/" + id + ".pdf").isFile());
		assertTrue(host.app().getFileStreamPath("download_info.ser").isFile());
		assertEquals(View.INVISIBLE, first.findViewById(R.id.img_newsfeed_mask).getVisibility());
	}

	@Test
	public void downloadRefusedWithoutNetworkOrStorage() {
		Host host = new Host("download-errors");
		NewspaperStart.startUntilHome(host);
		Activity newsstand = tab(host);
		List<NewsFeedObj> objs = DownloadService.getInstance().getNewsFeedObjList();
		int mark = NewsServer.REQUESTS.size();
		// First case: with no network, the tap shows the dialog, the issue stays available and no
		// retrieve_issue request is sent.
		setNetwork(host, null);
		newsstand.findViewById(SLOTS[0]).performClick();
		host.runUntil("the no-connection dialog", () -> host.texts().contains(noConnection(host))
				&& objs.get(0).getNewsFeedState() == NewsFeedState.available, 5000);
		assertFalse(asked(mark, "POST retrieve_issue.php json"));
		clickOk(host);

		// Second case: a mobile network, but a directory created at the zip's own path blocks the
		// file, so the download ends with the No storage dialog and the issue in pauseDownload.
		setNetwork(host, ConnectivityManager.TYPE_MOBILE);
		String id = objs.get(1).getId();
		assertTrue(new File(FileManager.getDownloadDir() + id + ".zip").mkdirs());
		newsstand.findViewById(SLOTS[1]).performClick();
		host.runUntil("the no-storage dialog", () -> host.texts().contains("No storage"), 10000);
		assertEquals(NewsFeedState.pauseDownload, objs.get(1).getNewsFeedState());
	}

	/** Taps a slot and waits for its issue to reach the state. */
	private static void tap(Host host, Activity newsstand, int slot, NewsFeedObj obj, NewsFeedState state) {
		newsstand.findViewById(SLOTS[slot]).performClick();
		// The wait's label counts slots from 1.
		host.runUntil("slot " + (slot + 1) + " " + state, () -> obj.getNewsFeedState() == state, 30000);
	}

	static SharedPreferences prefs(Host host) {
		// The app's private preferences file named after the package, the same file Reader writes.
		return host.app().getSharedPreferences(host.app().getPackageName(), Context.MODE_PRIVATE);
	}

	/** The activity of the tab shown in the home screen. */
	static Activity tab(Host host) {
		// Requires HomeActivity on top, or the cast fails.
		return ((HomeActivity) host.top()).getLocalActivityManager().getCurrentActivity();
	}

	static void clickOk(Host host) {
		// Presses the positive button of every shown dialog, each taken to be an AlertDialog, then
		// runs the host so the clicks take effect.
		for (Dialog dialog : host.dialogs()) {
			((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		host.run(200);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Whether a request matching the pattern came in after the first mark requests. */
	static boolean asked(int mark, String pattern) {
		// Holds the list's monitor while scanning the tail from mark to the end. The pattern must
		// match a whole request string, as String.matches requires.
		synchronized (NewsServer.REQUESTS) {
			return NewsServer.REQUESTS.subList(mark, NewsServer.REQUESTS.size()).stream().anyMatch(r -> r.matches(pattern));
		}
	}

	private static String noConnection(Host host) {
		return host.app().getString(R.string.text_no_internet_conn);
	}

	/** No network when type is null, else a connected network of that type. */
	private static void setNetwork(Host host, Integer type) {
		ConnectivityManager cm = (ConnectivityManager) host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// ShadowNetworkInfo.newInstance builds a connected, available NetworkInfo of the given
		// type with subtype 0.
		shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}
}
