/*
 * Wraps Eclipse p2 for querying, installing and uninstalling installable units in the running
 * profile, and for starting or stopping their OSGi bundles without a restart. Read-only helpers
 * query either the running profile or every known metadata repository that passes validation, and
 * bracket the work with the default UI's repository-operation start and complete signals. Install
 * and uninstall build a separate ProvisioningUI from the registered agent, resolve the operation,
 * then schedule the provisioning job; a job listener finishes the work later. Hot loading maps
 * each feature to the bundles it requires through the profile, so it only finds bundles whose
 * units are in the profile when it runs.
 */
package com.st.stm32cube.ide.mcu.p2;

import com.st.stm32cube.common.logger.MCULoggerPlugin;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.equinox.internal.p2.garbagecollector.GarbageCollector;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.expression.ExpressionUtil;
import org.eclipse.equinox.p2.metadata.expression.IExpression;
import org.eclipse.equinox.p2.operations.InstallOperation;
import org.eclipse.equinox.p2.operations.ProvisioningJob;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.operations.RepositoryTracker;
import org.eclipse.equinox.p2.operations.UninstallOperation;
import org.eclipse.equinox.p2.query.ExpressionMatchQuery;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.IRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.equinox.p2.ui.Policy;
import org.eclipse.equinox.p2.ui.ProvisioningUI;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;

public class P2Utils {

	/**
	 * Builds one p2 expression that ANDs an equality test per property, with keys and values
	 * passed as positional parameters. Two entries {a=x, b=y} give "properties[$0] == $1 &&
	 * properties[$2] == $3" with parameters [a, x, b, y]; the two i++ in one call evaluate left to
	 * right, so each key lands on an even index and its value on the next one.
	 */
	private static IQuery<IInstallableUnit> convertToQuery(Properties properties) {
		List<String> conditionList = new ArrayList<String>();
		List<Object> paramList = new ArrayList<Object>();
		// Generate the query where all properties are requested
		// to be set and equal to requested values
		int i = 0;
		for(Map.Entry<Object, Object> entry : properties.entrySet()) {
			conditionList.add(String.format("properties[$%d] == $%d", i++, i++));
			paramList.add(entry.getKey());
			paramList.add(entry.getValue());
		}

		IExpression matchExpression = ExpressionUtil.parse(String.join(" && ", conditionList));
		return new ExpressionMatchQuery<IInstallableUnit>(IInstallableUnit.class,
				matchExpression, paramList.toArray());
	}

	/**
	 * Returns all IInstallableUnits that have a set of properties.
	 * Properties have format: "property" = "value"
	 * Adds a chek to only query
	 * org.eclipse.equinox.p2.type.group installable units.
	 * 
	 * @param properties the set of properties that should be satisfied by the
	 * returned installable units
	 * @param monitor the monitor to use for reporting progress and responding
	 *   to cancellation.
	 * @return the set of installableUnits that have the requested properties
	 */
	public static Set<IInstallableUnit> getInstallableUnits(Properties properties,
			IProgressMonitor monitor) throws ProvisionException {
		// A null argument becomes an empty set of properties, so the result is then every group
		// unit.
		if (properties == null)
			properties = new Properties();

		// Only a group flag the caller has not set is added, and the caller's Properties object is
		// changed in place; the value is the string "true", which is compared as written.
		if (properties.get("org.eclipse.equinox.p2.type.group") == null) {
			properties.setProperty("org.eclipse.equinox.p2.type.group",
					Boolean.TRUE.toString());
		}

		IQuery<IInstallableUnit> query = convertToQuery(properties);
		return getInstallableUnits(query, monitor);
	}

	/**
	 * Returns all IInstallableUnits that match a query.
	 * 
	 * @param query the query to select what installable units to load
	 * @param monitor the monitor to use for reporting progress and responding
	 *   to cancellation.
	 * @return the set of installableUnits that match the query
	 */
	public static Set<IInstallableUnit> getInstallableUnits(IQuery<IInstallableUnit> query,
			IProgressMonitor monitor) throws ProvisionException {
		// Results from all repositories go into one set, so a unit found in several repositories
		// appears once.
		Set<IInstallableUnit> result = new HashSet<>();
		ProvisioningUI ui = ProvisioningUI.getDefaultUI();
		ui.signalRepositoryOperationStart();
		IMetadataRepositoryManager manager = (IMetadataRepositoryManager) ui.getSession()
				.getProvisioningAgent().getService(IMetadataRepositoryManager.SERVICE_NAME);
		// Only locations that pass validation are queried, and the monitor is handed to validation
		// exactly as the caller passed it.
		URI[] repositories = filterRepositories(manager.getKnownRepositories(IRepositoryManager.REPOSITORIES_ALL), ui, monitor);
		if (monitor == null)
			monitor = new NullProgressMonitor();
		// One tick of work per valid repository, each given after that repository is refreshed and
		// queried.
		SubMonitor submonitor = SubMonitor.convert(monitor, "Fetching repositories", repositories.length);
		for (URI repo : repositories) {
			try {
				submonitor.subTask(repo.toString());
				// Refreshing reloads the repository's metadata rather than using a cached copy.
				IMetadataRepository repository = manager.refreshRepository(repo, submonitor);
				result.addAll(repository.query(query, submonitor).toSet());
				submonitor.worked(1);
			} catch (ProvisionException e) {
				MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.p2", e);
			}
		}
		ui.signalRepositoryOperationComplete(null, false);
		return result;
	}

	/**
	 * Shorthand for the full install with the install wizard shown.
	 */
	public static IStatus install(Collection<IInstallableUnit> toInstall, boolean user,
			boolean hotLoad, IProgressMonitor monitor) throws ProvisionException {
		return install(toInstall, true, user, hotLoad, monitor);
	}

	/**
	 * With showWizard the user confirms in the install wizard and the method returns at once;
	 * otherwise the operation is resolved here and the job is scheduled. The returned status
	 * describes resolution only, because the job itself runs asynchronously.
	 */
	public static IStatus install(Collection<IInstallableUnit> toInstall, boolean showWizard, boolean user,
			boolean hotLoad, IProgressMonitor monitor) throws ProvisionException {
		ProvisioningUI ui = getNewProvisioningUI();
		ui.signalRepositoryOperationStart();
		IMetadataRepositoryManager manager = (IMetadataRepositoryManager)
				ui.getSession().getProvisioningAgent().getService(IMetadataRepositoryManager.SERVICE_NAME);
		URI[] repositories = filterRepositories(manager.getKnownRepositories(IRepositoryManager.REPOSITORIES_ALL),
				ui, monitor);
		if (monitor == null)
			monitor = new NullProgressMonitor();

		// Hot loading forces the change to be applied without a restart prompt, since the bundles
		// are started directly after the job ends.
		int restartPolicy = Policy.RESTART_POLICY_PROMPT;
		if (hotLoad)
			restartPolicy = Policy.RESTART_POLICY_FORCE_APPLY;
		ui.getPolicy().setRestartPolicy(restartPolicy);


		InstallOperation installOperation = ui.getInstallOperation(toInstall, repositories);
		
		if(showWizard) {
			// syncExec blocks until the wizard closes on the UI thread; the AtomicInteger carries
			// the dialog's return code out of the lambda.
			AtomicInteger res = new AtomicInteger();
			PlatformUI.getWorkbench().getDisplay().syncExec(() -> res.set(ui.openInstallWizard(toInstall, installOperation, null)));
			if(res.get() == WizardDialog.OK) {
				// When the wizard is confirmed, the operation's resolution result is returned.
				return installOperation.getResolutionResult();
			}
			return Status.CANCEL_STATUS;
		}
		IStatus status = installOperation.resolveModal(monitor);
		if (status.isOK()) {
			ProvisioningJob job = installOperation.getProvisioningJob(monitor);
			ui.manageJob(job, restartPolicy);
			// The listener is registered before schedule(), so the done event cannot fire before
			// it is in place.
			job.addJobChangeListener(new JobChangeAdapter(){
				@Override
				public void done(IJobChangeEvent event) {
					ui.signalRepositoryOperationComplete(null, user);
					// Bundles are started only when the job succeeded and hot loading was
					// requested; by then the new units are in the profile, so their bundles can be
					// found.
					if (event.getResult().isOK() && hotLoad)
						doHotLoadUnload(toInstall, true);
				}
			});
			job.setUser(user);
			job.schedule();
			
			// Opens the Progress view later on the UI thread; a failure to open it is only logged
			// and does not change the returned status.
			PlatformUI.getWorkbench().getDisplay().asyncExec(()->{
				try {
					PlatformUI.getWorkbench().getActiveWorkbenchWindow()
					.getActivePage().showView("org.eclipse.ui.views.ProgressView");
				} catch (PartInitException e) {
					MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.p2", e);
				}
			});
		} else {
			MCULoggerPlugin.log(status);
		}
		return status;
	}

	/**
	 * Builds a ProvisioningUI from the registered provisioning agent, acting on the running (SELF)
	 * profile. A Policy service is used when one is registered, otherwise a default Policy is
	 * created.
	 */
	private static ProvisioningUI getNewProvisioningUI() {
		IProvisioningAgent agent = getService(Activator.getDefault().getBundle()
				.getBundleContext(), IProvisioningAgent.class);

		ProvisioningSession session = new ProvisioningSession(agent);

		Policy policy = getService(Activator.getDefault().getBundle()
				.getBundleContext(), Policy.class);
		if (policy == null)
			policy = new Policy();
		return new ProvisioningUI(session, IProfileRegistry.SELF, policy);
	}

	/**
	 * Returns null when there is no context or no service is registered for the class. The
	 * reference is released immediately after the service object is fetched, so the caller
	 * receives the object without holding the reference.
	 */
	public static <T> T getService(BundleContext c, Class<T> clazz) {
		if (c == null)
			return null;
		ServiceReference<T> r = c.getServiceReference(clazz);
		if (r == null)
			return null;
		T res = c.getService(r);
		c.ungetService(r);
		return res;
	}

	/**
	 * Mirrors the non-wizard path of install, with two differences: hot-loaded bundles are stopped
	 * before the job runs, and the garbage collector runs when it finishes.
	 */
	public static IStatus uninstall(Collection<IInstallableUnit> toRemove, boolean user,
			boolean hotLoad, IProgressMonitor monitor) throws ProvisionException {
		ProvisioningUI ui = getNewProvisioningUI();
		ui.signalRepositoryOperationStart();
		IMetadataRepositoryManager manager = (IMetadataRepositoryManager)
				ui.getSession().getProvisioningAgent().getService(IMetadataRepositoryManager.SERVICE_NAME);
		URI[] repositories = filterRepositories(manager.getKnownRepositories(IRepositoryManager.REPOSITORIES_ALL),
				ui, monitor);
		if (monitor == null)
			monitor = new NullProgressMonitor();

		int restartPolicy = Policy.RESTART_POLICY_PROMPT;
		if (hotLoad)
			restartPolicy = Policy.RESTART_POLICY_FORCE_APPLY;

		UninstallOperation uninstallOperation = ui.getUninstallOperation(toRemove, repositories);
		IStatus status = uninstallOperation.resolveModal(monitor);
		if (status.isOK()) {
			// Stopping happens before the job is even created, while the units are still in the
			// profile; after removal the feature-to-bundle lookup could no longer find them.
			if (hotLoad)
				doHotLoadUnload(toRemove, false);
			
			ProvisioningJob job = uninstallOperation.getProvisioningJob(monitor);
			ui.getPolicy().setRestartPolicy(restartPolicy);
			ui.manageJob(job, restartPolicy);
			job.addJobChangeListener(new JobChangeAdapter(){
				@Override
				public void done(IJobChangeEvent event) {
					// Cleanup runs whatever the job's result, followed by the completion signal.
					invokeGarbage(ui);
					ui.signalRepositoryOperationComplete(null, user);
				}
			});
			job.setUser(user);
			job.schedule();
			
			PlatformUI.getWorkbench().getDisplay().asyncExec(()->{
				try {
					PlatformUI.getWorkbench().getActiveWorkbenchWindow()
					.getActivePage().showView("org.eclipse.ui.views.ProgressView");
				} catch (PartInitException e) {
					MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.p2", e);
				}
			});
		} else {
			MCULoggerPlugin.log(status);
		}
		return status;
	}

	/**
	 * Invokes the GarbageCollector
	 * 
	 * @param ui P2 UI element
	 */
	private static void invokeGarbage(ProvisioningUI ui) {
		// Runs p2 garbage collection on the running profile, using the collector service
		// registered on the session's agent.
		IProfileRegistry profileRegistry = ui.getSession()
				.getProvisioningAgent().getService(IProfileRegistry.class);
		IProfile profile = profileRegistry.getProfile(IProfileRegistry.SELF);
		GarbageCollector gc = (GarbageCollector) ui.getSession()
				.getProvisioningAgent().getService(GarbageCollector.SERVICE_NAME);
		gc.runGC(profile);
	}

	/**
	 * Keeps, in their original order, only the locations whose validation (with the repository
	 * contacted) returns OK; the others are dropped without logging.
	 */
	private static URI[] filterRepositories(URI[] knownRepositories, ProvisioningUI ui, IProgressMonitor monitor) {
		RepositoryTracker tracker = ui.getSession()
				.getProvisioningAgent().getService(RepositoryTracker.class);
		List<URI> validList = new ArrayList<>();
		for (URI uri : knownRepositories) {
			if (tracker.validateRepositoryLocation(
					ui.getSession(), uri, true, monitor).isOK()){
				validList.add(uri);
			}
		}
		return validList.toArray(new URI[validList.size()]);
	}

	private static void doHotLoadUnload(Collection<IInstallableUnit> features, boolean start) {
		// A set, so a bundle required by several features is started or stopped once.
		HashSet<String> bundles = new HashSet<>();
		for(IInstallableUnit feature : features) {
			Set<IInstallableUnit> iuBundles = getBundlesFromFeature(feature, new NullProgressMonitor());
			for(IInstallableUnit iuBundle : iuBundles) {
				// A unit's provided capabilities in the osgi.bundle namespace give the bundle
				// symbolic names to act on.
				bundles.addAll(iuBundle.getProvidedCapabilities().stream()
						.filter(cap -> "osgi.bundle".equals(cap.getNamespace()))
						.map(IProvidedCapability::getName)
						.collect(Collectors.toList()));
			}
		}

		MCULoggerPlugin.debugLog("com.st.stm32cube.ide.mcu.p2", Activator.isDebuggingStatic(), null, 
		 String.format("doHotLoadUnload(%s, %s)", bundles.stream().collect(Collectors.joining(", ")), start));

		for(String bundleId : bundles) {
			Bundle bundle = Platform.getBundle(bundleId);
			// Names with no bundle in the running platform are skipped; a BundleException is
			// logged and the remaining bundles are still processed.
			if(bundle != null) {
				try {
					if(start) {
						bundle.start();
					} else {
						bundle.stop();
					}
				} catch (BundleException e) {
					MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.p2", e);
				}
			}
		}
	}

	public static boolean isIUInstalled(IInstallableUnit iu, IProgressMonitor monitor) {
		return isIUInstalled(iu.getId(), iu.getVersion(), monitor);
	}

	/**
	 * True when the running profile holds a unit with this id and version.
	 */
	public static boolean isIUInstalled(String id, Version version, IProgressMonitor monitor) {
		return !getInstalledIU(id, version, monitor).isEmpty();
	}

	/**
	 * True when at least one unit in the running profile has the property set to the given value.
	 */
	public static boolean isIUInstalled(String p2property, String value, IProgressMonitor monitor) {
		ProvisioningUI ui = ProvisioningUI.getDefaultUI();
		ui.signalRepositoryOperationStart();
		IProfileRegistry registry = (IProfileRegistry) ui.getSession().getProvisioningAgent()
				.getService(IProfileRegistry.SERVICE_NAME);
		IProfile profile = registry.getProfile(IProfileRegistry.SELF);
		IQueryResult<IInstallableUnit> result = profile.query(QueryUtil.createIUPropertyQuery(p2property, value), monitor);
		ui.signalRepositoryOperationComplete(null, false);
		return !result.isEmpty();
	}


	/**
	 * Same check as the single-property overload, but every property must match, through the query
	 * built by convertToQuery.
	 */
	public static boolean isIUInstalled(Properties props, IProgressMonitor monitor) {
		IQuery<IInstallableUnit> query = convertToQuery(props);
		ProvisioningUI ui = ProvisioningUI.getDefaultUI();
		ui.signalRepositoryOperationStart();
		IProfileRegistry registry = (IProfileRegistry) ui.getSession().getProvisioningAgent()
				.getService(IProfileRegistry.SERVICE_NAME);
		IProfile profile = registry.getProfile(IProfileRegistry.SELF);
		IQueryResult<IInstallableUnit> result = profile.query(query, monitor);
		ui.signalRepositoryOperationComplete(null, false);
		return !result.isEmpty();
	}

	public static Set<IInstallableUnit> getInstalledIU(String id, Version version,
			IProgressMonitor monitor) {
		ProvisioningUI ui = ProvisioningUI.getDefaultUI();
		ui.signalRepositoryOperationStart();
		IProfileRegistry registry = (IProfileRegistry) ui.getSession().getProvisioningAgent()
				.getService(IProfileRegistry.SERVICE_NAME);
		IProfile profile = registry.getProfile(IProfileRegistry.SELF);
		IQueryResult<IInstallableUnit> result = profile.query(QueryUtil.createIUQuery(id, version), monitor);
		ui.signalRepositoryOperationComplete(null, false);
		return result.toSet();
	}

	/**
	 * Finds the group units in the running profile that have a requirement satisfied by some
	 * profile unit with this unit's id. Any version with that id counts, since only the id is
	 * bound to $0; for example, a feature requiring bundle X is returned for any installed version
	 * of X that meets the requirement.
	 */
	public static Set<IInstallableUnit> getFeatureFromIU(IInstallableUnit iu, IProgressMonitor monitor) {
		ProvisioningUI ui = ProvisioningUI.getDefaultUI();
		ui.signalRepositoryOperationStart();
		IProfileRegistry registry = (IProfileRegistry) ui.getSession().getProvisioningAgent()
				.getService(IProfileRegistry.SERVICE_NAME);
		IProfile profile = registry.getProfile(IProfileRegistry.SELF);
		IQueryResult<IInstallableUnit> result = profile.query(QueryUtil.createQuery(
				"select(parent | parent.properties['org.eclipse.equinox.p2.type.group'] == true && parent.requirements.exists(rc | everything.exists(iu | iu.id == $0 && iu ~= rc)))", iu.getId()), monitor);
		ui.signalRepositoryOperationComplete(null, false);
		return result.toSet();
	}

	public static Set<IInstallableUnit> getBundlesFromFeature(IInstallableUnit iu, IProgressMonitor monitor) {
		// Each requirement's match expression is collected and ORed below, so the query returns
		// every profile unit that satisfies at least one requirement, nested features included,
		// not only bundles.
		ArrayList<IExpression> reqExp = new ArrayList<>();
		Collection<IRequirement> req = iu.getRequirements();
		for(IRequirement r : req) {
			reqExp.add(r.getMatches());
		}
		ProvisioningUI ui = ProvisioningUI.getDefaultUI();
		ui.signalRepositoryOperationStart();
		IQuery<IInstallableUnit> query = QueryUtil.createMatchQuery(ExpressionUtil.getFactory().or(reqExp.toArray(new IExpression[reqExp.size()])));

		IProfileRegistry registry = (IProfileRegistry) ui.getSession().getProvisioningAgent()
				.getService(IProfileRegistry.SERVICE_NAME);
		IProfile profile = registry.getProfile(IProfileRegistry.SELF);
		// The query uses its own NullProgressMonitor, so the monitor parameter receives no
		// progress or cancellation.
		IQueryResult<IInstallableUnit> result = profile.query(query, new NullProgressMonitor());
		ui.signalRepositoryOperationComplete(null, false);
		return result.toSet();
	}

}
