// Part of the host: Robolectric's runner, keeping org.apache.http out of its sandbox so that the
// app gets HttpClient 4.5 rather than android-all's older copies of a few of its classes.
package com.caltelio.brisato.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class BrisatoTestRunner extends RobolectricTestRunner {

	public BrisatoTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.build();
	}
}
