package com.dorvinor.newspaper;

import android.view.View;

import com.dorvinor.newspaper.activity.NewspaperHomeActivity;
import com.dorvinor.newspaper.activity.SplashActivity;
import com.dorvinor.newspaper.host.Host;
import com.dorvinor.newspaper.host.NewspaperTestRunner;
import com.dorvinor.newspaper.service.DownloadService;
import com.dorvinor.newspaper.stubs.NewsServer;
import com.dorvinor.newspaper.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(NewspaperTestRunner.class)
public class StartTest {

	@Test
	public void splashTurnsTheWheelAndOpensHomeSignedOutWhenTheIssuesArrive() {
		Host host = new Host("start");
		StandIns.start();
		SplashActivity splash = (SplashActivity) host.launch(SplashActivity.class);
		// After 300 ms of app time the splash has already moved its progress counter, and requests
		// go to the local server.
		host.run(300);
		assertEquals("http://localhost/ipad/1.4/", CONFIG.BASE_URL);
		assertTrue((int) ReflectionHelpers.getField(splash, "mProgress") > 0);
		// The refresh broadcast, not the 20 s timer, opens home.
		host.runUntil("home", () -> host.top() instanceof NewspaperHomeActivity, 5000);
		assertTrue(splash.isDestroyed());
		// Home holds the default number of feed items, and the first one is the server's first
		// issue.
		assertEquals(CONFIG.DEFAULT_HOME_NEWSFEED_NUM, DownloadService.getInstance().getNewsFeedObjList().size());
		assertEquals(NewsServer.issueIds().get(0), DownloadService.getInstance().getNewsFeedObjList().get(0).getId());
		View home = host.top().getWindow().getDecorView();
		// While signed out only the first tab button shows; buttons 3 and 6 stay hidden.
		assertEquals(View.VISIBLE, home.findViewById(R.id.radio_button_1).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.radio_button_3).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.radio_button_6).getVisibility());
		assertTrue(host.texts().contains("Web"));

		// The system destroys the service: the loops that it started end with it.
		DownloadService service = DownloadService.getInstance();
		// The threads are taken before onDestroy so their end can be awaited afterwards.
		Thread refresh = ReflectionHelpers.getField(service, "mAutoRefreshThread");
		Thread delete = ReflectionHelpers.getField(service, "mAutoDeleteThread");
		service.onDestroy();
		host.runUntil("the service's loops ended", () -> !refresh.isAlive() && !delete.isAlive(), 3000);
	}

	@Test
	public void withoutTheServerSplashOpensHomeWhenItsTimeEndsAndTheServerDownDialogShows() {
		Host host = new Host("start");
		StandIns.stop();
		try {
			host.launch(SplashActivity.class);
			// The refused connection ends the request at once, not after CONFIG.TIME_OUT_RETRIEVE_TASK.
			String serverDown = host.app().getString(R.string.title_server_down);
			host.runUntil("the server-down dialog", () -> host.texts().contains(serverDown), 5000);
			// The dialog comes within the first steps, so fifteen more seconds still fall short of
			// the splash time, and the six seconds that follow pass it.
			host.run(15000);
			assertTrue(host.top() instanceof SplashActivity);
			host.runUntil("home after the splash time", () -> host.top() instanceof NewspaperHomeActivity, 6000);
		} finally {
			// Restarting in finally keeps the one shared server up for later tests, even when an
			// assertion fails.
			StandIns.start();
		}
	}
}
