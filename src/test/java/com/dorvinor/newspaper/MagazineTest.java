/*
 * Checks the Magazine build under MagazineTestRunner. It needs no sign-in and shows six tabs. Its
 * newsstand, with one large cover, selects, downloads, pauses, resumes, opens, deletes and
 * refreshes an issue. It takes a list shorter than its slots, and its two web tabs load their
 * configured addresses. Each test owns a fresh Host and starts through
 * NewspaperStart.startUntilHome. NewsServer's download rate is a static shared by all tests, so
 * fullSpeed puts it back to 0 after each one.
 */
package com.dorvinor.newspaper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvinor.newspaper.activity.HelpActivity;
import com.dorvinor.newspaper.activity.HomeActivity;
import com.dorvinor.newspaper.activity.LibraryActivity;
import com.dorvinor.newspaper.activity.MagazineFeedActivity;
import com.dorvinor.newspaper.activity.MainPDFActivity;
import com.dorvinor.newspaper.activity.MorningReportActivity;
import com.dorvinor.newspaper.activity.SettingsActivity;
import com.dorvinor.newspaper.activity.TwitterActivity;
import com.dorvinor.newspaper.host.Host;
import com.dorvinor.newspaper.host.MagazineTestRunner;
import com.dorvinor.newspaper.model.NewsFeedObj;
import com.dorvinor.newspaper.model.NewsFeedObj.NewsFeedState;
import com.dorvinor.newspaper.service.DownloadService;
import com.dorvinor.newspaper.stubs.NewsServer;
import com.dorvinor.newspaper.util.FileManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The Magazine program: its home tabs, newsstand and web tabs. */
@RunWith(MagazineTestRunner.class)
public class MagazineTest {

	/**
	 * The tab buttons in tab order, so index i pairs with the i-th expected activity class in the
	 * first test.
	 */
	private static final int[] BUTTONS = {R.id.radio_button_1, R.id.radio_button_2, R.id.radio_button_3,
			R.id.radio_button_4, R.id.radio_button_5, R.id.radio_button_6};

	private final Host host = new Host("magazine");

	@After
	public void fullSpeed() {
		// The rate is static on NewsServer, so a throttle left by one test would slow the next
		// one.
		NewsServer.sZipBytesPerSecond = 0;
	}

	private HomeActivity home() {
		return (HomeActivity) host.top();
	}

	@Test
	public void homeShowsSixTabsWithoutSigningIn() {
		NewspaperStart.startUntilHome(host);
		// With authentication off, all six tabs are reached straight from the splash screen.
		assertFalse(CONFIG.NEED_AUTHENTICATION);
		assertEquals(6, home().getTabHost().getTabWidget().getTabCount());
		Class<?>[] tabs = {MagazineFeedActivity.class, LibraryActivity.class, HelpActivity.class,
				SettingsActivity.class, MorningReportActivity.class, TwitterActivity.class};
		// Walks from the last tab back to the first, so the first tab is the last one asked for.
		for (int i = tabs.length - 1; i >= 0; i--) {
			assertEquals(tabs[i], HomeTabsTest.tab(host, BUTTONS[i]).getClass());
		}
	}

	@Test
	public void newsstandSelectsDownloadsPausesReadsDeletesAndRefreshes() {
		NewspaperStart.startUntilHome(host);
		// Startup has already posted the form request for the issue list.
		assertTrue(NewsServer.REQUESTS.contains("POST retrieve_latest.php form"));
		List<NewsFeedObj> issues = DownloadService.getInstance().getNewsFeedObjList();
		// Only the issue at SPECIAL_ISSUE_INDEX is expected to be flagged special, not the first
		// one.
		assertTrue(issues.get(NewsServer.SPECIAL_ISSUE_INDEX).isSpecial());
		assertFalse(issues.get(0).isSpecial());
		Activity stand = home().getLocalActivityManager().getCurrentActivity();
		TextView date = (TextView) stand.findViewById(R.id.magazine_newsstand_date);
		TextView pages = (TextView) stand.findViewById(R.id.magazine_newsstand_page_num);
		ImageView cover = (ImageView) stand.findViewById(R.id.news_stand_magazine_cover);
		View multi = stand.findViewById(R.id.magazine_newsstand_multi_func_btn);
		View delete = stand.findViewById(R.id.magazine_newsstand_delete_btn);
		// Before any tap, the large cover shows the first issue's date.
		assertEquals(issues.get(0).getDisplayDate(), date.getText().toString());

		// A tile selects its issue; the multi button downloads it, pauses and resumes (Range).
		NewsFeedObj issue = issues.get(2);
		stand.findViewById(R.id.nfv_3).performClick();
		// The bitmap is compared by identity with the issue's thumbnail, so the wait ends only
		// once that very bitmap is drawn on the cover.
		host.runUntil("the third issue's cover", () -> issue.getThumbnail() != null
				&& ((BitmapDrawable) cover.getDrawable()).getBitmap() == issue.getThumbnail(), 5000);
		assertEquals(issue.getDisplayDate(), date.getText().toString());
		// The page line is the count followed by " Pages"; for example, 12 pages read "12 Pages".
		assertEquals(issue.getPagesCount() + " Pages", pages.getText().toString());
		assertEquals(View.INVISIBLE, delete.getVisibility());
		// Throttling the zip to 20000 bytes a second keeps the download running long enough for a
		// second click to pause it.
		NewsServer.sZipBytesPerSecond = 20000;
		multi.performClick();
		host.runUntil("downloading", () -> issue.getNewsFeedState() == NewsFeedState.downloading
				&& issue.getDownloadProgress() > 0, 20000);
		multi.performClick();
		host.run(300);
		assertEquals(NewsFeedState.pauseDownload, issue.getNewsFeedState());
		// Unthrottled, the third click resumes. The later check for a GET with bytes= shows that
		// the resume asked for a Range.
		NewsServer.sZipBytesPerSecond = 0;
		multi.performClick();
		host.runUntil("the issue unzipped", () -> issue.getNewsFeedState() == NewsFeedState.goodToRead, 30000);
		assertTrue(NewsServer.REQUESTS.stream().anyMatch(r -> r.startsWith("GET editions/" + issue.getId() + ".zip bytes=")));
		assertEquals(View.VISIBLE, delete.getVisibility());

		// Once the issue is goodToRead, the same multi button opens the reader with the issue's
		// file key.
		multi.performClick();
		host.runUntil("the reader", () -> host.top() instanceof MainPDFActivity, 5000);
		assertEquals(issue.getFileKey(), ((MainPDFActivity) host.top()).getFileKey());
		host.top().onBackPressed();
		host.runUntil("home again", () -> host.top() instanceof HomeActivity, 5000);

		// The unzipped edition is a directory named by file key inside the archive directory.
		// Delete removes it, sets the issue back to available and hides the delete button again.
		File edition = new File(FileManager.getArchiveDir() + issue.getFileKey());
		assertTrue(edition.isDirectory());
		delete.performClick();
		host.run(300);
		assertEquals(NewsFeedState.available, issue.getNewsFeedState());
		assertFalse(edition.exists());
		assertEquals(View.INVISIBLE, delete.getVisibility());

		// Counts the earlier list requests so the wait can tell that the refresh button sent a new
		// one.
		int asked = Collections.frequency(NewsServer.REQUESTS, "POST retrieve_latest.php form");
		stand.findViewById(R.id.magazine_list_refresh_btn).performClick();
		host.runUntil("the list asked again", () -> Collections.frequency(NewsServer.REQUESTS,
				"POST retrieve_latest.php form") > asked, 5000);
	}

	@Test
	public void newsstandTakesAListShorterThanItsSlots() {
		NewspaperStart.startUntilHome(host);
		Activity stand = home().getLocalActivityManager().getCurrentActivity();
		// The service's list after a refresh that brought five issues.
		List<NewsFeedObj> issues = DownloadService.getInstance().getNewsFeedObjList();
		// Replaces the service list with five issues, former indexes 1 to 5, which is fewer than
		// the slots, and broadcasts the refresh with is_refresh_error set. The newsstand then
		// shows the date of the new first entry.
		DownloadService.getInstance().setNewsFeedObjList(new ArrayList<>(issues.subList(1, 6)));
		host.app().sendBroadcast(new Intent(host.app().getString(R.string.action_refresh_newsfeed))
				.putExtra("is_refresh_error", true));
		host.run(300);
		assertEquals(issues.get(1).getDisplayDate(),
				((TextView) stand.findViewById(R.id.magazine_newsstand_date)).getText().toString());
	}

	@Test
	public void morningReportAndTwitterTabsLoadTheirAddresses() {
		NewspaperStart.startUntilHome(host);
		// The fifth and sixth tabs are web tabs, each checked against its URL string resource.
		HomeTabsTest.checkWebTab(HomeTabsTest.tab(host, R.id.radio_button_5),
				host.app().getString(R.string.magazine_morning_report_url));
		HomeTabsTest.checkWebTab(HomeTabsTest.tab(host, R.id.radio_button_6),
				host.app().getString(R.string.magazine_twitter_url));
	}
}
