/*
 * Robolectric tests of the Newspaper program's Web and Help tabs, run with native graphics so that
 * views draw real pixels. The Web tab test checks the loaded address and the back, forward and
 * refresh buttons. The Help tab test checks the page count, reads the selected indicator line from
 * pixels, and checks the feedback mail intent.
 */
package com.dorvinor.newspaper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.dorvinor.newspaper.activity.HomeActivity;
import com.dorvinor.newspaper.host.Host;
import com.dorvinor.newspaper.host.NewspaperTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The Newspaper program's Help tab and Web tab. */
@RunWith(NewspaperTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTabsTest {

	private final Host host = new Host("hometabs");

	/** Clicks the home's radio button and gives the activity of the tab it shows. */
	static Activity tab(Host host, int button) {
		HomeActivity home = (HomeActivity) host.top();
		home.findViewById(button).performClick();
		host.run(300);
		// The tab's activity is the one the home's LocalActivityManager has current after the
		// click.
		return home.getLocalActivityManager().getCurrentActivity();
	}

	/** The web tab loads its address; back, forward and refresh drive its web view. */
	static void checkWebTab(Activity page, String url) {
		WebView web = (WebView) page.findViewById(R.id.wv_linkbox);
		ShadowWebView shadow = shadowOf(web);
		assertEquals(url, shadow.getLastLoadedUrl());
		// A link followed inside the tab (the web view keeps both pages), then back, forward, refresh.
		shadow.pushEntryToHistory(url);
		// The history entries are pushed by hand so that back and forward have two pages to move
		// between.
		shadow.getWebViewClient().shouldOverrideUrlLoading(web, url + "more.html");
		shadow.pushEntryToHistory(url + "more.html");
		assertEquals(url + "more.html", shadow.getLastLoadedUrl());
		page.findViewById(R.id.btn_back_morning_report).performClick();
		assertEquals(url, web.getUrl());
		page.findViewById(R.id.btn_forward_morning_report).performClick();
		assertEquals(url + "more.html", web.getUrl());
		page.findViewById(R.id.btn_refresh_website).performClick();
		assertEquals(1, shadow.getReloadInvocations());
	}

	@Test
	public void webTabLoadsTheWebAddress() {
		NewspaperStart.startUntilHome(host);
		checkWebTab(tab(host, R.id.radio_button_5), host.app().getString(R.string.web_url));
	}

	@Test
	public void helpTabPagesWithTheIndicatorAndMailsFeedback() {
		NewspaperStart.startUntilHome(host);
		Activity help = tab(host, R.id.radio_button_4);
		ViewPager pager = (ViewPager) help.findViewById(R.id.pager_help);
		// The adapter is set some time after the tab opens, so the test waits up to 5000 ms for
		// it.
		host.runUntil("the help pages", () -> pager.getAdapter() != null, 5000);
		int count = host.app().getResources().obtainTypedArray(R.array.help_pages).length();
		assertEquals(count, pager.getAdapter().getCount());
		assertNotNull(((ImageView) pager.getChildAt(0)).getDrawable());
		View indicator = help.findViewById(R.id.indicator_help);
		assertEquals(0, selectedLine(indicator, count));
		pager.setCurrentItem(count - 1);
		host.run(300);
		assertEquals(count - 1, selectedLine(indicator, count));
		host.saveScreen("help");

		help.findViewById(R.id.tv_help_feedback).performClick();
		host.run(300);
		// The feedback click starts a chooser that nothing answers, so it is the last entry in the
		// unanswered list.
		Intent chooser = host.unanswered().get(host.unanswered().size() - 1);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The mail intent is wrapped inside the chooser as EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {host.app().getString(R.string.feedback_emial_addr)},
				mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	/** Index of the blue line among the blue and white lines the indicator draws across its middle. */
	private static int selectedLine(View indicator, int count) {
		Bitmap bitmap = Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888);
		indicator.draw(new Canvas(bitmap));
		int line = -1;
		int selected = -1;
		boolean inLine = false;
		for (int x = 0; x < bitmap.getWidth(); x++) {
			// Only the middle pixel row is scanned, because the indicator draws its lines across
			// its vertical centre.
			int pixel = bitmap.getPixel(x, bitmap.getHeight() / 2);
			boolean lit = pixel == Color.BLUE || pixel == Color.WHITE;
			// Each change from an unlit pixel to a lit one starts a new line. With three lines
			// drawn white, blue, white, line runs 0, 1, 2 and selected ends as 1.
			if (lit && !inLine) {
				line++;
			}
			inLine = lit;
			if (pixel == Color.BLUE) {
				selected = line;
			}
		}
		// The line count must equal the page count, so the gaps between lines must be drawn unlit.
		assertEquals(count, line + 1);
		return selected;
	}
}
