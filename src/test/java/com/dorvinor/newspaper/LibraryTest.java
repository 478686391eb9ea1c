/*
 * Drives the library tab through the Host harness. The shared helper signs a subscriber in on the
 * first tab, taps the first two newsstand slots until both issues are goodToRead, and then
 * switches to the second tab. Each test starts from that state. The first test checks grid order
 * against NewsServer.issueIds(), opens one edition in the reader and deletes one in edit mode. The
 * second runs the library search through the floating list of the SearchListDecor singleton.
 * Editions are looked up by id in DownloadService's list, so the helpers need the service to
 * exist, which startUntilHome waits for.
 */
package com.dorvinor.newspaper;

import android.app.Activity;
import android.app.ActivityGroup;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvinor.newspaper.activity.LibraryActivity;
import com.dorvinor.newspaper.activity.MainPDFActivity;
import com.dorvinor.newspaper.activity.NewsFeedActivity;
import com.dorvinor.newspaper.host.Host;
import com.dorvinor.newspaper.host.NewspaperTestRunner;
import com.dorvinor.newspaper.model.NewsFeedObj;
import com.dorvinor.newspaper.service.DownloadService;
import com.dorvinor.newspaper.stubs.NewsServer;
import com.dorvinor.newspaper.util.FileManager;
import com.dorvinor.newspaper.view.SearchListDecor;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The library tab with the two latest editions downloaded by a subscriber. */
@RunWith(NewspaperTestRunner.class)
public class LibraryTest {

	@Test
	public void libraryShowsTheEditionsNewestFirstOpensOneAndDeletesOneInEditMode() {
		Host host = new Host("library");
		Activity library = openLibraryWithTwoEditions(host);
		GridView grid = (GridView) library.findViewById(R.id.library_gridView);
		// Waits until the grid has laid out both tiles, since getChildAt returns null for a child
		// that is not there yet.
		host.runUntil("the grid", () -> grid.getChildCount() == 2, 3000);
		List<String> ids = NewsServer.issueIds();
		for (int idx = 0; idx < 2; idx++) {
			// Position 0 must hold issueIds().get(0), so the grid keeps the server's order, newest
			// edition first.
			assertEquals(ids.get(idx), ((NewsFeedObj) grid.getItemAtPosition(idx)).getId());
			assertEquals(edition(ids.get(idx)).getDisplayDate(), text(grid.getChildAt(idx), R.id.tv_newsfeed_date_info));
			// Outside edit mode the delete badge is INVISIBLE, which keeps its space, so the later
			// switch to VISIBLE marks edit mode.
			assertEquals(View.INVISIBLE, grid.getChildAt(idx).findViewById(R.id.img_delete_item).getVisibility());
		}

		// Tapping the cover of the second tile opens that edition: the reader's file key is its id
		// and it starts on page 1 of 4.
		grid.getChildAt(1).findViewById(R.id.img_library_item).performClick();
		host.runUntil("the reader", () -> host.top() instanceof MainPDFActivity, 3000);
		assertEquals(ids.get(1), ((MainPDFActivity) host.top()).getFileKey());
		assertEquals("1 / 4", text(host.top(), R.id.tv_page_range));
		// Back returns to the home group, so the wait needs only that the reader is no longer on
		// top.
		host.top().onBackPressed();
		host.runUntil("home", () -> !(host.top() instanceof MainPDFActivity), 3000);

		// The edit button turns the delete badges on for both tiles.
		library.findViewById(R.id.btn_edit_feed).performClick();
		assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.img_delete_item).getVisibility());
		assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.img_delete_item).getVisibility());
		// After half a second the adapter holds only the first edition. The second's directory
		// under FileManager.getArchiveDir() is gone while the first's stays, and the deleted issue
		// drops back to available so it can be downloaded again.
		grid.getChildAt(1).findViewById(R.id.img_delete_item).performClick();
		host.run(500);
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals(ids.get(0), ((NewsFeedObj) grid.getItemAtPosition(0)).getId());
		assertFalse(new File(FileManager.getArchiveDir() + ids.get(1)).exists());
		assertTrue(new File(FileManager.getArchiveDir() + ids.get(0)).exists());
		assertEquals(NewsFeedObj.NewsFeedState.available, edition(ids.get(1)).getNewsFeedState());
	}

	@Test
	public void librarySearchListsTheArticlesOfAllEditionsWithDatesAndOpensTheTappedOne() {
		Host host = new Host("library");
		Activity library = openLibraryWithTwoEditions(host);
		EditText field = (EditText) library.findViewById(R.id.btn_search_feed);
		// The decor comes from getInstance rather than from the activity, so it is closed at the
		// end of the test instead of being left showing.
		SearchListDecor decor = SearchListDecor.getInstance();
		// A word found in no edition still opens the floating list, which shows the no-result line
		// instead of rows.
		search(host, field, "zebra");
		host.runUntil("the floating list", decor::isIsShowing, 3000);
		// getRootView climbs from the list to the root of the floating window, where the no-result
		// label and the close button are found.
		View floating = decor.getListView().getRootView();
		assertEquals("No result found for \"zebra\"", text(floating, R.id.tv_no_result_found));
		floating.findViewById(R.id.img_close_search_list).performClick();
		assertFalse(decor.isIsShowing());

		// The word is in one article of each downloaded edition, so two rows come back. Each has
		// the same headline and its own edition's date, in the order of issueIds.
		search(host, field, "regatta");
		host.runUntil("the floating list", decor::isIsShowing, 3000);
		ListView list = decor.getListView();
		host.runUntil("the results", () -> list.getChildCount() == 2, 3000);
		assertEquals(View.GONE, list.getRootView().findViewById(R.id.tv_no_result_found).getVisibility());
		List<String> ids = NewsServer.issueIds();
		for (int idx = 0; idx < 2; idx++) {
			assertEquals("Rowing Club Wins Regatta", text(list.getChildAt(idx), R.id.tv_search_result_title));
			assertEquals(edition(ids.get(idx)).getDisplayDate(), text(list.getChildAt(idx), R.id.tv_search_result_date));
		}
		// The second row belongs to the older edition; opening it lands the reader on page 2 of 4
		// with the article's text on screen.
		list.getChildAt(1).performClick();
		host.runUntil("the reader", () -> host.top() instanceof MainPDFActivity, 3000);
		assertEquals(ids.get(1), ((MainPDFActivity) host.top()).getFileKey());
		assertEquals("2 / 4", text(host.top(), R.id.tv_page_range));
		assertTrue(host.texts().contains("Crews raced on the harbour in light winds"));
		decor.closeFloatView();
	}

	/** A subscriber signs in on tab 1, downloads the two latest issues and opens tab 2. */
	static Activity openLibraryWithTwoEditions(Host host) {
		NewspaperStart.startUntilHome(host);
		// Right after start the current tab of the home group is the one holding the login form.
		Activity login = currentTab(host);
		((EditText) login.findViewById(R.id.et_emial)).setText("reader@news.example");
		((EditText) login.findViewById(R.id.et_pwd)).setText("secret");
		login.findViewById(R.id.btn_signin).performClick();
		// Indexes 0 and 1 of the server's id list are the issues in slots nfv_1 and nfv_2.
		List<String> ids = NewsServer.issueIds();
		// A tap on an edition whose cover has not come yet only makes it available.
		host.runUntil("the newsstand", () -> host.top() instanceof ActivityGroup
				&& currentTab(host) instanceof NewsFeedActivity
				&& edition(ids.get(0)).getNewsFeedState() != NewsFeedObj.NewsFeedState.notAvailable
				&& edition(ids.get(1)).getNewsFeedState() != NewsFeedObj.NewsFeedState.notAvailable, 10000);
		Activity newsstand = currentTab(host);
		// Both downloads run together, and the wait below allows 30 seconds for both to reach
		// goodToRead.
		newsstand.findViewById(R.id.nfv_1).performClick();
		newsstand.findViewById(R.id.nfv_2).performClick();
		host.runUntil("two editions", () -> edition(ids.get(0)).getNewsFeedState() == NewsFeedObj.NewsFeedState.goodToRead
				&& edition(ids.get(1)).getNewsFeedState() == NewsFeedObj.NewsFeedState.goodToRead, 30000);
		// radio_button_2 belongs to the tab bar of the activity on top, not to the current tab, so
		// it is looked up on host.top().
		host.top().findViewById(R.id.radio_button_2).performClick();
		host.runUntil("the library", () -> currentTab(host) instanceof LibraryActivity, 3000);
		return currentTab(host);
	}

	/**
	 * The cast is unchecked: callers must have an ActivityGroup on top, or a ClassCastException is
	 * thrown.
	 */
	static Activity currentTab(Host host) {
		return ((ActivityGroup) host.top()).getLocalActivityManager().getCurrentActivity();
	}

	static NewsFeedObj edition(String id) {
		// Looks the issue up by id in the service's current list, so the service must already
		// exist.
		return NewsFeedObj.getObj(DownloadService.getInstance().getNewsFeedObjList(), id);
	}

	static String text(Object holder, int id) {
		// Takes either an Activity or a View as the place to search, so one helper reads from the
		// library, the reader and list rows; any other holder fails the View cast.
		View view = holder instanceof Activity ? ((Activity) holder).findViewById(id) : ((View) holder).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	/** Types the word into the field and presses the enter key (down and up). */
	static void search(Host host, EditText field, String word) {
		field.requestFocus();
		field.setText(word);
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		// Both the down and the up event of the enter key are sent, and then 300 ms of running
		// lets the search post its result.
		host.run(300);
	}
}
