/*
 * Checks, inside the Equinox host, that the plug-in's bundle is active and that the static
 * instance belongs to that bundle.
 */
package com.st.stm32cube.ide.mcu.p2.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.eclipse.core.runtime.Platform;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;

import com.st.stm32cube.ide.mcu.p2.Activator;

@RunWith(Host.class)
public class ActivatorTest {

	@Test
	public void pluginIsStartedInTheHost() {
		// Running inside the host means the framework's start has already set this instance.
		Activator activator = Activator.getDefault();
		Bundle bundle = Platform.getBundle("com.st.stm32cube.ide.mcu.p2");
		assertEquals(Bundle.ACTIVE, bundle.getState());
		assertSame(bundle, activator.getBundle());
	}

}
