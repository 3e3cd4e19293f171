/*
 * Acts as the host's application, workbench advisor and perspective factory at once. start runs
 * the workbench on a new display until it closes. postStartup releases the latch that Host waits
 * on.
 */
package com.st.stm32cube.ide.mcu.p2.tests;

import java.util.concurrent.CountDownLatch;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;

/**
 * The host's application: the Eclipse workbench, with one empty perspective.
 */
public class Workbench extends WorkbenchAdvisor implements IApplication, IPerspectiveFactory {

	/**
	 * Counted down once; Host reads it through the test bundle's copy of this class.
	 */
	public static final CountDownLatch started = new CountDownLatch(1);

	@Override
	public Object start(IApplicationContext context) {
		return PlatformUI.createAndRunWorkbench(PlatformUI.createDisplay(), this);
	}

	@Override
	public void stop() {
	}

	@Override
	public String getInitialWindowPerspectiveId() {
		return "com.st.stm32cube.ide.mcu.p2.tests.perspective";
	}

	@Override
	public void postStartup() {
		started.countDown();
	}

	@Override
	public void createInitialLayout(IPageLayout layout) {
	}

}
