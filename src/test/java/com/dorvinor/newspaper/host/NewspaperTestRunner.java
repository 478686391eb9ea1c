package com.dorvinor.newspaper.host;

import com.dorvinor.newspaper.stubs.NewsServer;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Method;

/**
 * Runs a test as the Newspaper program. The stand-ins stay outside Robolectric's sandboxes, so
 * every test in the JVM talks to the one server on port 80 and reads the same records of it. Those
 * records are cleared before each test's application is created, since its onCreate may already
 * reach the server. The program's activities end with each test, as its process would.
 */
public class NewspaperTestRunner extends RobolectricTestRunner {

	public NewspaperTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("com.dorvinor.newspaper.stubs")
				.build();
	}

	@Override
	protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
		NewsServer.REQUESTS.clear();
		super.beforeTest(sandbox, method, bootstrappedMethod);
	}

	@Override
	protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
		try {
			bootstrappedMethod.getDeclaringClass().getClassLoader().loadClass(Host.class.getName())
					.getMethod("closeLast").invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		super.afterTest(method, bootstrappedMethod);
	}
}
