/*
 * Each runner built for a test class shares one framework, started by the first call to start and
 * kept in a static field. Startup turns the class path into bundle references and passes them to
 * Equinox. It launches the application on its own thread and waits on the workbench's latch. Only
 * then is the test class loaded again through the test bundle.
 */
package com.st.stm32cube.ide.mcu.p2.tests;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.runner.JUnitCore;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.osgi.framework.Bundle;

/**
 * The host of the plug-in: Equinox started in this JVM with the bundles of the class path, running the
 * Eclipse workbench of {@link Workbench}. As a JUnit runner, it runs a test class inside the host; as a
 * program, it starts the host, runs the jobs' tests, which print what each job returns, and exits.
 */
public class Host extends BlockJUnit4ClassRunner {

	/**
	 * Profile id given to p2 as eclipse.p2.profile; TestData adds a profile under this id when no
	 * self profile exists.
	 */
	public static final String PROFILE = "P2UtilsHost";

	/**
	 * Suffixes for osgi.bundles: these bundles are marked to start, three at level 2 and core
	 * runtime at the default level, while all others are only installed.
	 */
	private static final Map<String, String> START = Map.of("org.apache.felix.scr", "@2:start",
			"org.eclipse.equinox.common", "@2:start", "org.eclipse.equinox.event", "@2:start",
			"org.eclipse.core.runtime", "@start");

	/**
	 * The test bundle inside the framework; non-null once the host is up.
	 */
	private static Bundle tests;

	public Host(Class<?> test) throws Exception {
		// JUnit runs the bundle's copy of the class, so its tests use the framework's classes
		// rather than the class path copies.
		super(start().loadClass(test.getName()));
	}

	public static void main(String[] args) {
		JUnitCore.main(QueryJobsTest.class.getName(), InstallJobsTest.class.getName());
	}

	private static synchronized Bundle start() throws Exception {
		// Test classes after the first reuse the framework it started.
		if (tests != null)
			return tests;
		// A new unique folder under target for each run, so every area, the profile and the
		// repositories start empty.
		File area = Files.createTempDirectory(Files.createDirectories(Path.of("target").toAbsolutePath()), "host").toFile();
		new File(area, "tmp").mkdirs();
		// TestData puts the profile's install folder, the bundle pool and the repository in this
		// temp folder.
		System.setProperty("java.io.tmpdir", area + "/tmp");
		System.setProperty("user.home", area + "/home");
		Map<String, String> properties = new HashMap<>();
		for (String name : List.of("install", "configuration", "instance", "user"))
			properties.put("osgi." + name + ".area", area + "/" + name);
		properties.put("eclipse.p2.data.area", area + "/p2");
		properties.put("eclipse.p2.profile", PROFILE);
		properties.put("eclipse.application", "com.st.stm32cube.ide.mcu.p2.tests.workbench");
		properties.put("eclipse.consoleLog", "true");
		// Bundles fall back to the application loader, and org.junit is boot-delegated to it, so
		// tests in bundles share the runner's JUnit classes.
		properties.put("osgi.parentClassloader", "app");
		properties.put("org.osgi.framework.bootdelegation", "org.junit.*");
		properties.put("osgi.bundles.defaultStartLevel", "4");

		List<String> bundles = new ArrayList<>();
		List<String> batik = new ArrayList<>();
		Set<String> packages = new TreeSet<>();
		// The framework's own jar is skipped because it is the running system; other plain jars
		// are skipped unless matched below.
		for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
			Manifest manifest = manifest(new File(path));
			String name = manifest == null ? null : manifest.getMainAttributes().getValue("Bundle-SymbolicName");
			String id = name == null ? null : name.split(";")[0];
			// Batik jars and their companions become one bundle; each package holding a class is
			// recorded, e.g. org/apache/batik/css/parser/Parser.class gives
			// org.apache.batik.css.parser.
			if (id == null && path.matches(".*/(batik|xmlgraphics|xml-apis-ext)-.*")) {
				batik.add("external:" + path);
				try (JarFile jar = new JarFile(path)) {
					jar.stream().filter(e -> e.getName().endsWith(".class") && !e.getName().startsWith("META-INF"))
							.forEach(e -> packages.add(e.getName().replaceAll("/[^/]*$", "").replace('/', '.')));
				}
			} else if (path.contains("commons-jxpath")) {
				// its imports of servlet, JDOM and beanutils are not marked optional
				bundles.add(wrap(area, manifest, "external:" + path));
			} else if (id != null && !id.equals("org.eclipse.osgi")) {
				// For example, core runtime gets reference:file:<path>@start, while an unlisted
				// bundle gets no suffix.
				bundles.add("reference:file:" + path + START.getOrDefault(id, ""));
			}
		}
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
		manifest.getMainAttributes().putValue("Bundle-SymbolicName", "org.apache.batik.css");
		manifest.getMainAttributes().putValue("Bundle-Version", "1.17.0");
		// Packages are joined with ';' so they share one version attribute, e.g.
		// a;b;version=1.17.0.
		manifest.getMainAttributes().putValue("Export-Package", String.join(";", packages) + ";version=1.17.0");
		bundles.add(wrap(area, manifest, String.join(",", batik)));
		properties.put("osgi.bundles", String.join(",", bundles));

		EclipseStarter.setInitialProperties(properties);
		// startup launches the framework and returns its context; the loop picks the test bundle
		// from the installed bundles.
		for (Bundle bundle : EclipseStarter.startup(new String[0], null).getBundles())
			if ("com.st.stm32cube.ide.mcu.p2.tests".equals(bundle.getSymbolicName()))
				tests = bundle;
		// run blocks while the application runs, so it needs its own thread.
		new Thread(() -> {
			try {
				EclipseStarter.run(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, "Workbench").start();
		// The latch is read from the bundle's copy of Workbench, since the class path copy is
		// another class with its own latch.
		CountDownLatch started = (CountDownLatch) tests.loadClass(Workbench.class.getName())
				.getField("started").get(null);
		if (!started.await(3, TimeUnit.MINUTES))
			throw new IllegalStateException("The workbench did not start");
		return tests;
	}

	/**
	 * Returns the manifest of a jar, or of a folder's META-INF; null when there is none.
	 */
	private static Manifest manifest(File path) throws IOException {
		if (path.isFile()) {
			try (JarFile jar = new JarFile(path)) {
				return jar.getManifest();
			}
		}
		File file = new File(path, "META-INF/MANIFEST.MF");
		if (!file.isFile())
			return null;
		try (InputStream in = Files.newInputStream(file.toPath())) {
			return new Manifest(in);
		}
	}

	/**
	 * Offers jars as one bundle: a folder holding the manifest, that takes its classes from the jars.
	 */
	private static String wrap(File area, Manifest manifest, String classPath) throws IOException {
		Attributes attributes = manifest.getMainAttributes();
		// Dropping Import-Package and allowing any dynamic import lets the bundle resolve without
		// its declared dependencies and look up classes when needed.
		attributes.remove(new Attributes.Name("Import-Package"));
		attributes.putValue("DynamicImport-Package", "*");
		attributes.putValue("Bundle-ClassPath", classPath);
		attributes.putValue("Manifest-Version", "1.0");
		// The folder inside the run's area is named after the symbolic name.
		File folder = new File(area, attributes.getValue("Bundle-SymbolicName"));
		new File(folder, "META-INF").mkdirs();
		try (OutputStream out = new FileOutputStream(new File(folder, "META-INF/MANIFEST.MF"))) {
			manifest.write(out);
		}
		return "reference:file:" + folder;
	}

}
