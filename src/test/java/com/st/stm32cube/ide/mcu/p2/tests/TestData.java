/*
 * Builds the units and the p2 state that the job tests share, once per JVM. create wires up the
 * provisioning agent, profile, bundle pool and metadata repository, then starts capturing the log.
 * change drives the p2 engine directly. The remaining helpers build property sets and print each
 * job's result. The fields are static, so both test classes see the same agent and log.
 */
package com.st.stm32cube.ide.mcu.p2.tests;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.equinox.p2.ui.ProvisioningUI;

/**
 * The jobs' test data: a local metadata repository known to p2, with two features, each requiring a bundle
 * that the host installed and did not start, and a plain unit; the running profile and its bundle pool;
 * the platform log.
 */
class TestData {

	static final String KIND = "com.st.stm32cube.ide.mcu.p2.tests.kind";
	static final Version VERSION = Version.create("1.0.0");
	/**
	 * Bundle units, without a kind, named after bundles present in the host.
	 */
	static final IInstallableUnit FUNCTION = iu("org.osgi.util.function", null);
	static final IInstallableUnit PROMISE = iu("org.osgi.util.promise", null);
	static final IInstallableUnit ONE = iu("com.st.stm32cube.ide.mcu.p2.tests.one", "one", FUNCTION.getId());
	static final IInstallableUnit TWO = iu("com.st.stm32cube.ide.mcu.p2.tests.two", "two", PROMISE.getId());
	/**
	 * Has kind one but no requirements, so it is not a group, and property queries must skip it.
	 */
	static final IInstallableUnit PLAIN = iu("com.st.stm32cube.ide.mcu.p2.tests.plain", "one");
	/**
	 * A thread-safe list, since log listeners may run on job threads while tests read it.
	 */
	static final List<IStatus> log = new CopyOnWriteArrayList<>();
	static IProvisioningAgent agent;

	/**
	 * A unit of the given kind; it is a feature when it requires others, else a bundle when it has no kind.
	 */
	static IInstallableUnit iu(String id, String kind, String... required) {
		InstallableUnitDescription unit = new InstallableUnitDescription();
		unit.setId(id);
		unit.setVersion(VERSION);
		// Every unit provides its own id in the IU namespace, which is what feature requirements
		// match.
		unit.addProvidedCapabilities(List.of(MetadataFactory.createProvidedCapability(
				IInstallableUnit.NAMESPACE_IU_ID, id, VERSION)));
		if (kind == null)
			unit.addProvidedCapabilities(List.of(MetadataFactory.createProvidedCapability("osgi.bundle", id, VERSION)));
		else
			unit.setProperty(KIND, kind);
		// The group flag and name are set only when a requirement exists, so a unit with none
		// stays plain; the name reads, for example, Feature one.
		for (String requirement : required) {
			unit.setProperty(QueryUtil.PROP_TYPE_GROUP, "true");
			unit.setProperty(IInstallableUnit.PROP_NAME, "Feature " + kind);
			// Any version, no filter, not optional.
			unit.addRequirements(List.of(MetadataFactory.createRequirement(IInstallableUnit.NAMESPACE_IU_ID,
					requirement, VersionRange.emptyRange, null, false, false)));
		}
		return MetadataFactory.createInstallableUnit(unit);
	}

	static synchronized void create() throws ProvisionException {
		// Both test classes call this; only the first call sets up the state.
		if (agent != null)
			return;
		agent = ProvisioningUI.getDefaultUI().getSession().getProvisioningAgent();
		IProfileRegistry registry = agent.getService(IProfileRegistry.class);
		String area = System.getProperty("java.io.tmpdir");
		// Without a self profile, one is added under Host.PROFILE, the id given to p2 as its
		// profile, installing into and caching in the temp folder.
		if (registry.getProfile(IProfileRegistry.SELF) == null)
			registry.addProfile(Host.PROFILE, Map.of(IProfile.PROP_INSTALL_FOLDER, area,
					IProfile.PROP_CACHE, area, IProfile.PROP_ENVIRONMENTS, "osgi.os=linux,osgi.ws=gtk"));
		// The temp folder also becomes a simple artifact repository, the bundle pool.
		agent.getService(IArtifactRepositoryManager.class).createRepository(new File(area).toURI(), "Bundle pool",
				IArtifactRepositoryManager.TYPE_SIMPLE_REPOSITORY, Map.of());
		// The metadata repository, in the repository subfolder, holds all five units.
		agent.getService(IMetadataRepositoryManager.class).createRepository(new File(area, "repository").toURI(),
				"P2Utils test data", IMetadataRepositoryManager.TYPE_SIMPLE_REPOSITORY, Map.of())
				.addInstallableUnits(List.of(FUNCTION, PROMISE, ONE, TWO, PLAIN));
		// Every later platform log entry is added to log.
		Platform.addLogListener((status, plugin) -> log.add(status));
	}

	/**
	 * Adds the units to the running profile, or removes them, through the p2 engine.
	 */
	static void change(boolean add, IInstallableUnit... units) {
		IEngine engine = agent.getService(IEngine.class);
		// The plan is made against the self profile.
		IProvisioningPlan plan = engine.createPlan(
				agent.getService(IProfileRegistry.class).getProfile(IProfileRegistry.SELF), new ProvisioningContext(agent));
		for (IInstallableUnit unit : units) {
			if (add)
				plan.addInstallableUnit(unit);
			else
				plan.removeInstallableUnit(unit);
		}
		IStatus status = engine.perform(plan, null);
		// A non-OK result makes the calling setup fail with an exception.
		if (!status.isOK())
			throw new IllegalStateException(status.toString());
	}

	static Properties properties(String... keysAndValues) {
		Properties properties = new Properties();
		// Arguments come as key, value pairs; for example, (KIND, "one") gives {KIND=one}.
		for (int i = 0; i < keysAndValues.length; i += 2)
			properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		return properties;
	}

	/**
	 * Returns the result unchanged, so a job call can be wrapped inside an assertion.
	 */
	static <T> T print(String job, T result) {
		System.out.println(job + " returns " + result);
		return result;
	}

}
