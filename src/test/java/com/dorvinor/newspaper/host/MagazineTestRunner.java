/*
 * Runs tests like the Newspaper runner but reads Robolectric's build-system properties from the
 * magazine_test_config.properties resource, so the manifest and resource package named there are
 * used; a failed read stops the run with an IllegalStateException.
 */
package com.dorvinor.newspaper.host;

import org.junit.runners.model.InitializationError;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** Runs a test as the Magazine program: its own manifest and resource package. */
public class MagazineTestRunner extends NewspaperTestRunner {

	public MagazineTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected Properties getBuildSystemApiProperties() {
		Properties properties = new Properties();
		try (InputStream in = MagazineTestRunner.class.getResourceAsStream("/magazine_test_config.properties")) {
			properties.load(in);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return properties;
	}
}
