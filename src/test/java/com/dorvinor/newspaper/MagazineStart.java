package com.dorvinor.newspaper;

import com.dorvinor.newspaper.host.Host;
import com.dorvinor.newspaper.host.MagazineTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the Magazine program as its user does (not part of the test suite):
 * mvn test -Dtest=MagazineStart
 */
@RunWith(MagazineTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MagazineStart {

	@Test
	public void start() {
		NewspaperStart.startUntilHome(new Host("magazine"));
	}
}
