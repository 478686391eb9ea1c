/*
 * Tests reading the trial edition. openTrialEdition starts the program signed out, taps the first
 * cover of the first tab to download the latest issue, then taps again to open it, so each test
 * starts in MainPDFActivity on page 1 of 4. Gestures are built as MotionEvents. tap turns page
 * units into window pixels with the page view's fit scale, and swipe drags across the middle of
 * the page flipper. Private fields of PDFPageView are read through ReflectionHelpers to see the
 * drawn bitmap and the search marks.
 */
package com.dorvinor.newspaper;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterViewFlipper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvinor.newspaper.activity.GalleryActivity;
import com.dorvinor.newspaper.activity.LinkBoxActivity;
import com.dorvinor.newspaper.activity.MainPDFActivity;
import com.dorvinor.newspaper.activity.VideoWebActivity;
import com.dorvinor.newspaper.host.Host;
import com.dorvinor.newspaper.host.NewspaperTestRunner;
import com.dorvinor.newspaper.model.NewsFeedObj;
import com.dorvinor.newspaper.service.DownloadService;
import com.dorvinor.newspaper.stubs.NewsServer;
import com.dorvinor.newspaper.util.FileManager;
import com.dorvinor.newspaper.view.PDFPageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reading the trial edition: stubs/editions/README.md tells what is on which page. */
@RunWith(NewspaperTestRunner.class)
public class ReaderTest {

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void readerOpensAtPageOneTurnsPagesReopensWhereLeftAndShowsTwoPagesInLandscape() {
		Host host = new Host("reader");
		MainPDFActivity reader = openTrialEdition(host);
		assertEquals("1 / 4", pageRange(reader));
		assertEquals(0, pageView(reader).getPage());
		// The picture of pagepng/page_1.png (600 x 800) is drawn.
		assertEquals(600, thumbnail(pageView(reader)).getWidth());
		// Two forward swipes reach page 3, and a back and a forward swipe leave it there; getPage
		// counts from zero, so page 3 is 2.
		swipe(host, reader, true);
		swipe(host, reader, true);
		assertEquals("3 / 4", pageRange(reader));
		swipe(host, reader, false);
		swipe(host, reader, true);
		assertEquals(2, pageView(reader).getPage());

		reader.onBackPressed();
		host.runUntil("home", () -> !(host.top() instanceof MainPDFActivity), 3000);
		// Leaving the reader stores the page, here 3, in the issue, and reopening from the cover
		// shows 3 / 4 again.
		assertEquals(3, latest().getCurrentPageNum());
		loginTab(host).findViewById(R.id.nfv_1).performClick();
		host.runUntil("the reader again", () -> host.top() instanceof MainPDFActivity, 3000);
		assertEquals("3 / 4", pageRange(host.top()));

		// Rotating recreates the activity, so the reader is fetched again. In landscape, page 3 is
		// shown as the spread 2-3, two 600-wide pages making 1200.
		host.rotate("land");
		reader = (MainPDFActivity) host.top();
		assertEquals("2-3 / 4", pageRange(reader));
		PDFPageView spread = pageView(reader);
		assertEquals(1200f, spread.getPageSize().x, 0.1f);
		assertEquals(1200, thumbnail(spread).getWidth());
		host.saveScreen("landscape-pages-2-3");
		// Page 4 stands alone as the last spread, and a further forward swipe stays on it. Two
		// back swipes go to 2-3 and then to page 1.
		swipe(host, reader, true);
		assertEquals("4 / 4", pageRange(reader));
		swipe(host, reader, true);
		assertEquals("4 / 4", pageRange(reader));
		swipe(host, reader, false);
		swipe(host, reader, false);
		assertEquals("1 / 4", pageRange(reader));
		// Page 1 alone, on the right half of the spread.
		assertEquals(1200f, pageView(reader).getPageSize().x, 0.1f);
	}

	@Test
	public void articleBoxOpensThePopupWhoseTextSizeIsKeptAndWhichMailsAndCloses() {
		Host host = new Host("reader");
		MainPDFActivity reader = openTrialEdition(host);
		tap(host, pageView(reader), 150, 300);
		Dialog popup = host.dialogs().get(0);
		assertTrue(host.texts().contains("Harbour Bridge Lights Return"));
		String content = text(popup, R.id.content);
		assertTrue(content, content.startsWith("The harbour bridge was lit again on Monday night"));
		assertTrue(content, content.endsWith(CONFIG.COPYRIGHT_STR));

		// articleTitleSize is a static in CONFIG. Increase multiplies it by 1.2 and decrease by
		// 0.8, so 20 becomes 24 and then 19.2, and a new popup takes the current value.
		float size = CONFIG.articleTitleSize;
		popup.findViewById(R.id.fontincrease).performClick();
		assertEquals(size * 1.2f, CONFIG.articleTitleSize, 0.01f);
		assertEquals(CONFIG.articleTitleSize, ((TextView) popup.findViewById(R.id.headline1)).getTextSize(), 0.01f);
		popup.findViewById(R.id.closecontent).performClick();
		host.run(300);
		assertTrue(host.dialogs().isEmpty());
		tap(host, pageView(reader), 100, 700);
		popup = host.dialogs().get(0);
		assertEquals("City Library Opens Night Reading Room", text(popup, R.id.headline1));
		assertEquals(size * 1.2f, ((TextView) popup.findViewById(R.id.headline1)).getTextSize(), 0.01f);
		popup.findViewById(R.id.fontdecrease).performClick();
		assertEquals(size * 1.2f * 0.8f, CONFIG.articleTitleSize, 0.01f);

		// Mail starts a chooser that wraps an ACTION_SEND intent whose text includes the headline.
		popup.findViewById(R.id.toemail).performClick();
		Intent chooser = shadowOf(host.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("City Library Opens Night Reading Room"));
		popup.findViewById(R.id.closecontent).performClick();
		host.run(300);
		assertTrue(host.dialogs().isEmpty());
		// The size chosen is kept for the next start (MainApplicatoin reads it).
		reader.onBackPressed();
		host.runUntil("home", () -> !(host.top() instanceof MainPDFActivity), 3000);
		// The stored float must equal the final static size; the default of 0 makes a missing
		// value fail.
		assertEquals(CONFIG.articleTitleSize, reader.getSharedPreferences(reader.getPackageName(), Context.MODE_PRIVATE)
				.getFloat(CONFIG.PREF_FIELD_ARTICLE_TITLE_SIZE, 0), 0.01f);
	}

	@Test
	public void continuationUrlVideoAndGalleryBoxesOpenTheirTargets() {
		Host host = new Host("reader");
		MainPDFActivity reader = openTrialEdition(host);
		// The continuation box jumps to page 3 and shows a popup with the continued article.
		tap(host, pageView(reader), 497, 383);
		assertEquals("3 / 4", pageRange(reader));
		assertTrue(host.texts().toString(), host.texts().contains("Continued from page 1"));
		host.dialogs().get(0).findViewById(R.id.closecontent).performClick();
		host.run(300);

		// The link box opens LinkBoxActivity, which shows the address and loads it in its WebView;
		// closing it returns to the same reader instance.
		tap(host, pageView(reader), 457, 346);
		host.runUntil("the link box", () -> host.top() instanceof LinkBoxActivity, 3000);
		assertEquals("https://localhost/ipad/1.4/", text(host.top(), R.id.tv_website_addr));
		assertEquals("https://localhost/ipad/1.4/", shadowOf((WebView) host.top().findViewById(R.id.wv_linkbox)).getLastLoadedUrl());
		host.top().findViewById(R.id.btn_close_website).performClick();
		host.runUntil("the reader", () -> host.top() == reader, 3000);

		// The video and gallery boxes are on page 2.
		swipe(host, reader, false);
		assertEquals("2 / 4", pageRange(reader));
		tap(host, pageView(reader), 62, 502);
		host.runUntil("the video", () -> host.top() instanceof VideoWebActivity, 3000);
		assertEquals("https://localhost/video/regatta.html", shadowOf((WebView) host.top().findViewById(R.id.wv_video)).getLastLoadedUrl());
		host.top().onBackPressed();
		host.runUntil("the reader", () -> host.top() == reader, 3000);

		tap(host, pageView(reader), 332, 502);
		host.runUntil("the gallery", () -> host.top() instanceof GalleryActivity, 3000);
		assertEquals("Harbour Gallery", host.top().getIntent().getStringExtra(GalleryActivity.PIC_TITLE));
		assertEquals("The harbour at dawn", text(host.top(), R.id.tv_pic_caption));
	}

	@Test
	public void searchListsTheArticlesJumpsToTheTappedOneMarksTheHitsAndHighlightsTheWord() {
		Host host = new Host("reader");
		MainPDFActivity reader = openTrialEdition(host);
		EditText field = (EditText) reader.findViewById(R.id.et_search_field);
		ListView list = (ListView) reader.findViewById(R.id.list_search_lib);
		field.setText("zebra");
		// onEditorAction with IME_ACTION_SEARCH goes through the field's editor action handling,
		// as the keyboard's search key does.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		host.run(500);
		// A word with no hit gives a toast and keeps the result list hidden.
		assertEquals("No result found for \"zebra\"", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, list.getVisibility());

		field.setText("regatta");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		host.runUntil("the results", () -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0, 3000);
		// One article matches; tapping it jumps to page 2, hides the list and sets mSearchBoxes on
		// the page view.
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(host.texts().contains("Rowing Club Wins Regatta"));
		list.getChildAt(0).performClick();
		host.runUntil("the hits marked", () -> ReflectionHelpers.getField(pageView(reader), "mSearchBoxes") != null, 5000);
		assertEquals("2 / 4", pageRange(reader));
		assertEquals(View.GONE, list.getVisibility());
		// "Regatta" in the headline and "regatta" in the text.
		assertEquals(2, ((Object[]) ReflectionHelpers.getField(pageView(reader), "mSearchBoxes")).length);
		Dialog result = host.dialogs().get(0);
		// Each matching word in the result dialog is marked by a BackgroundColorSpan: one in the
		// headline and one in the body.
		assertEquals(1, highlights(result, R.id.headline1));
		assertEquals(1, highlights(result, R.id.content));
		// Sent to the background (its state saved) and brought back, the reader keeps the dialog.
		Instrumentation device = ReflectionHelpers.callInstanceMethod(RuntimeEnvironment.getActivityThread(), "getInstrumentation");
		// The lifecycle calls follow the platform's order (pause, stop, save state, restart,
		// start, resume), as when the reader goes to the background and comes back.
		device.callActivityOnPause(reader);
		device.callActivityOnStop(reader);
		device.callActivityOnSaveInstanceState(reader, new Bundle());
		device.callActivityOnRestart(reader);
		device.callActivityOnStart(reader);
		device.callActivityOnResume(reader);
		host.run(300);
		assertTrue(result.isShowing());

		// Turning the page clears the search marks.
		swipe(host, reader, true);
		assertNull(ReflectionHelpers.getField(pageView(reader), "mSearchBoxes"));
	}

	@Test
	public void galleryShowsThePicturesWithCaptionsFollowingThePageAndCloses() {
		Host host = new Host("reader");
		MainPDFActivity reader = openTrialEdition(host);
		// The gallery box on page 1 opens GalleryActivity with three pictures.
		tap(host, pageView(reader), 460, 500);
		host.runUntil("the gallery", () -> host.top() instanceof GalleryActivity, 3000);
		Activity gallery = host.top();
		ViewPager pager = (ViewPager) gallery.findViewById(R.id.pager_gallery);
		// The pager's adapter and first child appear only after the host runs, so both are
		// awaited.
		host.runUntil("the pictures", () -> pager.getAdapter() != null && pager.getChildCount() > 0, 3000);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());
		assertEquals("The harbour at dawn", text(gallery, R.id.tv_pic_caption));
		assertNotNull(((ImageView) pager.getChildAt(0)).getDrawable());
		// Each page change updates the caption once the host has run.
		pager.setCurrentItem(1);
		host.run(300);
		assertEquals("Boats at the pier", text(gallery, R.id.tv_pic_caption));
		pager.setCurrentItem(2);
		host.run(300);
		assertEquals("Sunset over the bridge", text(gallery, R.id.tv_pic_caption));
		gallery.findViewById(R.id.btn_close).performClick();
		host.runUntil("the reader", () -> host.top() == reader, 3000);
	}

	@Test
	public void anEditionWhoseFilesAreGoneIsNotOpened() {
		Host host = new Host("reader");
		MainPDFActivity reader = openTrialEdition(host);
		reader.onBackPressed();
		host.runUntil("home", () -> !(host.top() instanceof MainPDFActivity), 3000);
		// The files are deleted while the issue stays in the list, so the next tap fails with the
		// open_failed toast and no reader.
		FileManager.deleteEdition(latest().getFileKey());
		loginTab(host).findViewById(R.id.nfv_1).performClick();
		host.run(1000);
		assertFalse(host.top() instanceof MainPDFActivity);
		assertEquals(reader.getString(R.string.open_failed), ShadowToast.getTextOfLatestToast());
	}

	/** Signed out: a tap on the trial cover downloads the latest issue, a second opens it. */
	static MainPDFActivity openTrialEdition(Host host) {
		NewspaperStart.startUntilHome(host);
		// The trial cover is slot nfv_1 of the first tab; the first tap downloads the issue and
		// the second opens it.
		View cover = loginTab(host).findViewById(R.id.nfv_1);
		cover.performClick();
		host.runUntil("the trial edition", () -> latest().getNewsFeedState() == NewsFeedObj.NewsFeedState.goodToRead, 30000);
		cover.performClick();
		host.runUntil("the reader", () -> host.top() instanceof MainPDFActivity, 5000);
		return (MainPDFActivity) host.top();
	}

	static Activity loginTab(Host host) {
		// Needs an ActivityGroup on top, or the cast fails.
		return ((ActivityGroup) host.top()).getLocalActivityManager().getCurrentActivity();
	}

	static NewsFeedObj latest() {
		// Index 0 of the server's ids is the latest issue.
		return NewsFeedObj.getObj(DownloadService.getInstance().getNewsFeedObjList(), NewsServer.issueIds().get(0));
	}

	static PDFPageView pageView(Activity reader) {
		View shown = ((AdapterViewFlipper) reader.findViewById(R.id.doc_view)).getCurrentView();
		// The flipper's current view is either the page view itself or a group whose first child
		// is the page view.
		return (PDFPageView) (shown instanceof PDFPageView ? shown : ((ViewGroup) shown).getChildAt(0));
	}

	static String pageRange(Activity reader) {
		return text(reader, R.id.tv_page_range);
	}

	static String text(Object holder, int id) {
		// Reads from an Activity or, for any other holder, a Dialog.
		View view = holder instanceof Activity ? ((Activity) holder).findViewById(id) : ((Dialog) holder).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	static Bitmap thumbnail(PDFPageView page) {
		// A private field read by reflection; its width shows which picture the page drew.
		return ReflectionHelpers.getField(page, "mThumbnail");
	}

	static int highlights(Dialog dialog, int id) {
		CharSequence text = ((TextView) dialog.findViewById(id)).getText();
		// Requires the text to be Spanned; a plain String would fail the cast.
		return ((Spanned) text).getSpans(0, text.length(), BackgroundColorSpan.class).length;
	}

	/** Taps the page view at a point given in page units, as a finger would. */
	static void tap(Host host, PDFPageView page, float x, float y) {
		PointF size = page.getPageSize();
		// The page is fitted into the view by the smaller of the two ratios and centred, so a
		// point maps to offset plus margin plus units times scale. For example, a 600 by 800 page
		// in a 1200 by 1200 view gets scale 1.5 and an x margin of 150, so x = 150 lands 375 px
		// from the view's left.
		float scale = Math.min(page.getWidth() / size.x, page.getHeight() / size.y);
		int[] at = new int[2];
		page.getLocationInWindow(at);
		float wx = at[0] + (page.getWidth() - size.x * scale) / 2 + x * scale;
		float wy = at[1] + (page.getHeight() - size.y * scale) / 2 + y * scale;
		// Start and end are the same point, so touch sends no move and the gesture is a tap.
		touch(host, wx, wy, wx, wy);
	}

	/** A sideways swipe over the pages: forward (to the left) shows the next page. */
	static void swipe(Host host, Activity reader, boolean forward) {
		View pages = reader.findViewById(R.id.doc_view);
		int[] at = new int[2];
		pages.getLocationInWindow(at);
		// The drag runs from 20% to 80% of the width at half height; a forward swipe starts on the
		// right and ends on the left.
		float left = at[0] + pages.getWidth() * 0.2f;
		float right = at[0] + pages.getWidth() * 0.8f;
		float y = at[1] + pages.getHeight() * 0.5f;
		touch(host, forward ? right : left, y, forward ? left : right, y);
	}

	private static void touch(Host host, float x1, float y1, float x2, float y2) {
		Activity top = host.top();
		long now = SystemClock.uptimeMillis();
		// All three events share one downTime, with event times 0, 30 and 60 ms after it.
		top.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x1, y1, 0));
		// A single move at the midpoint is sent only when x changes, so a tap is just down and up.
		if (x1 != x2) {
			top.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, y1, 0));
		}
		top.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, x2, y2, 0));
		// Runs 300 ms so the page turn or the opened target settles before the caller checks.
		host.run(300);
	}
}
