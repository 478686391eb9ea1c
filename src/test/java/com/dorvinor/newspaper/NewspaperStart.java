/*
 * Starts the program from its splash screen under the Host harness and waits until home holds the
 * full issue list. startUntilHome is the shared entry point of the other tests, and start runs it
 * on its own.
 */
package com.dorvinor.newspaper;

import com.dorvinor.newspaper.activity.HomeActivity;
import com.dorvinor.newspaper.activity.SplashActivity;
import com.dorvinor.newspaper.host.Host;
import com.dorvinor.newspaper.host.NewspaperTestRunner;
import com.dorvinor.newspaper.service.DownloadService;
import com.dorvinor.newspaper.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the Newspaper program as its user does (not part of the test suite):
 * mvn test -Dtest=NewspaperStart
 */
@RunWith(NewspaperTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewspaperStart {

	@Test
	public void start() {
		startUntilHome(new Host("newspaper"));
	}

	static void startUntilHome(Host host) {
		StandIns.start();
		host.launch(SplashActivity.class);
		host.run(300);
		host.report("splash");
		host.saveScreen("splash");
		// The wait ends when home is on top and the service list holds
		// CONFIG.DEFAULT_HOME_NEWSFEED_NUM issues; the extra second lets covers and layout settle
		// before the report and the screenshot.
		host.runUntil("the home screen with the issues", () -> host.top() instanceof HomeActivity
				&& DownloadService.getInstance() != null
				&& DownloadService.getInstance().getNewsFeedObjList().size() == CONFIG.DEFAULT_HOME_NEWSFEED_NUM, 30000);
		host.run(1000);
		host.report("home");
		host.saveScreen("home");
	}
}
