/*
 * Runs P2Utils install and uninstall jobs inside the host in name order: a cancelled wizard, a
 * direct install with hot load, a failing resolution, then an uninstall with hot unload. The order
 * matters, because the uninstall removes the features the hot-load test installed. The wizard test
 * also expects feature one not to be installed yet.
 */
package com.st.stm32cube.ide.mcu.p2.tests;

import static com.st.stm32cube.ide.mcu.p2.tests.TestData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.osgi.framework.Bundle;

import com.st.stm32cube.ide.mcu.p2.P2Utils;

@RunWith(Host.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InstallJobsTest {

	@BeforeClass
	public static void createTestData() throws Exception {
		create();
	}

	/**
	 * Polls every 100 ms up to 600 times, about a minute, then asserts once more so that a timeout
	 * fails the test.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	private static boolean active(IInstallableUnit bundle) {
		// Looks up the unit's id as an OSGi bundle; FUNCTION and PROMISE carry ids of bundles
		// present in the host.
		return Platform.getBundle(bundle.getId()).getState() == Bundle.ACTIVE;
	}

	@Test
	public void installByWizardIsCancelled() throws Exception {
		Display display = PlatformUI.getWorkbench().getDisplay();
		// Queued before the install call; on the UI thread it scans the shells, re-queues itself
		// every 100 ms until a visible wizard dialog appears, then closes it, so the install
		// returns the cancel status.
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.getData() instanceof WizardDialog && shell.isVisible()) {
						shell.close();
						return;
					}
				}
				display.timerExec(100, this);
			}
		});
		assertSame(Status.CANCEL_STATUS, print("install(one, two) by wizard, cancelled",
				P2Utils.install(List.of(ONE, TWO), false, false, null)));
		assertFalse(P2Utils.isIUInstalled(ONE, null));
	}

	@Test
	public void installDirectlyWithHotLoad() throws Exception {
		assertTrue(print("install(one, two) with hot load", P2Utils.install(List.of(ONE, TWO), false, false, true,
				null)).isOK());
		// Hot load starts the bundles in the running framework; polling covers any delay.
		await(() -> active(FUNCTION) && active(PROMISE));
		assertTrue(P2Utils.isIUInstalled(ONE, null) && P2Utils.isIUInstalled(TWO, null));
		AtomicBoolean shown = new AtomicBoolean();
		// Checked on the UI thread: the install is expected to have opened the progress view.
		PlatformUI.getWorkbench().getDisplay().syncExec(() -> shown.set(PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getActivePage().findView("org.eclipse.ui.views.ProgressView") != null));
		assertTrue(shown.get());
	}

	@Test
	public void installUnmetRequirementReturnsTheResolutionError() throws Exception {
		// A feature requiring an id that no repository offers, so its plan cannot resolve.
		IInstallableUnit broken = iu("com.st.stm32cube.ide.mcu.p2.tests.broken", "broken",
				"com.st.stm32cube.ide.mcu.p2.tests.missing");
		IStatus status = print("install(broken)", P2Utils.install(List.of(broken), false, false, false, null));
		assertEquals(IStatus.ERROR, status.getSeverity());
		// The same status object must also reach the platform log captured by TestData.
		assertTrue(log.contains(status));
		assertFalse(P2Utils.isIUInstalled(broken, null));
	}

	@Test
	public void uninstallWithHotUnloadAndGarbageCollection() throws Exception {
		// no garbage collection on commit: P2Utils collects it
		ConfigurationScope.INSTANCE.getNode("org.eclipse.equinox.p2.garbagecollector").putBoolean("gc_enabled", false);
		// The bundle pool is the artifact repository in the temp folder; an artifact that no unit
		// references is planted there as garbage to collect.
		IArtifactRepository pool = agent.getService(IArtifactRepositoryManager.class)
				.loadRepository(new File(System.getProperty("java.io.tmpdir")).toURI(), null);
		IArtifactKey garbage = pool.createArtifactKey("osgi.bundle", "com.st.stm32cube.ide.mcu.p2.tests.garbage",
				VERSION);
		pool.addDescriptor(pool.createArtifactDescriptor(garbage), null);
		// Entries after this count belong to the uninstall.
		int logged = log.size();
		assertTrue(print("uninstall(one, two) with hot unload", P2Utils.uninstall(List.of(ONE, TWO), false, true,
				null)).isOK());
		// Unloading is checked at once, while removal from the profile and garbage collection are
		// polled.
		assertFalse(active(FUNCTION) || active(PROMISE));
		await(() -> !P2Utils.isIUInstalled(ONE, null) && !P2Utils.isIUInstalled(TWO, null) && !pool.contains(garbage));
		assertTrue(log.subList(logged, log.size()).stream().allMatch(s -> s.getSeverity() < IStatus.ERROR));
	}

}
