/*
 * Checks P2Utils query jobs against the running profile while feature one and its bundle are
 * installed. It covers lookup by properties and installed checks by unit, by id and version, by
 * kind and by a property set. It also covers the links between features and their bundles. Feature
 * two stays only in the repository and gives the negative cases.
 */
package com.st.stm32cube.ide.mcu.p2.tests;

import static com.st.stm32cube.ide.mcu.p2.tests.TestData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.st.stm32cube.ide.mcu.p2.P2Utils;

@RunWith(Host.class)
public class QueryJobsTest {

	@BeforeClass
	public static void installFeatureOne() throws ProvisionException {
		create();
		// Installed directly through the engine, so these queries do not depend on the install
		// jobs.
		change(true, ONE, FUNCTION);
	}

	@AfterClass
	public static void uninstallFeatureOne() {
		// Removing it leaves feature one uninstalled for InstallJobsTest, which main runs next.
		change(false, ONE, FUNCTION);
	}

	@Test
	public void getInstallableUnitsFindsFeaturesByProperties() throws ProvisionException {
		assertEquals(Set.of(ONE), print("getInstallableUnits(kind=one)",
				P2Utils.getInstallableUnits(properties(KIND, "one"), null)));
	}

	@Test
	public void getInstallableUnitsNeedsAGroupMatchingAllProperties() throws ProvisionException {
		assertEquals(Set.of(TWO), P2Utils.getInstallableUnits(properties(KIND, "two", IInstallableUnit.PROP_NAME,
				"Feature two"), null));
		// All properties must match on one group: kind one with the name of two matches nothing,
		// not even PLAIN, which has kind one but is not a group.
		assertEquals(Set.of(), P2Utils.getInstallableUnits(properties(KIND, "one", IInstallableUnit.PROP_NAME,
				"Feature two"), null));
	}

	@Test
	public void isIUInstalledFindsTheUnitInTheRunningProfile() {
		assertTrue(print("isIUInstalled(one)", P2Utils.isIUInstalled(ONE, null)));
		assertTrue(print("isIUInstalled(kind, one)", P2Utils.isIUInstalled(KIND, "one", null)));
		assertTrue(print("isIUInstalled({kind=one})", P2Utils.isIUInstalled(properties(KIND, "one"), null)));
		assertEquals(Set.of(ONE), print("getInstalledIU(one)", P2Utils.getInstalledIU(ONE.getId(), VERSION, null)));
	}

	@Test
	public void isIUInstalledIsFalseForWhatIsNotInTheProfile() {
		assertFalse(P2Utils.isIUInstalled(TWO, null));
		// Same id, another version.
		assertFalse(P2Utils.isIUInstalled(ONE.getId(), Version.create("2.0.0"), null));
		assertFalse(P2Utils.isIUInstalled(KIND, "two", null));
		assertFalse(P2Utils.isIUInstalled(properties(KIND, "one", IInstallableUnit.PROP_NAME, "Feature two"), null));
	}

	@Test
	public void getFeatureFromIUFindsTheFeaturesRequiringIt() {
		assertEquals(Set.of(ONE), print("getFeatureFromIU(function)", P2Utils.getFeatureFromIU(FUNCTION, null)));
	}

	@Test
	public void getBundlesFromFeatureFindsWhatItRequires() {
		assertEquals(Set.of(FUNCTION), print("getBundlesFromFeature(one)", P2Utils.getBundlesFromFeature(ONE, null)));
	}

}
