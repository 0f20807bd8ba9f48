package org.solmerio.engine.core.bundle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.atteo.classindex.ClassIndex;
import org.solmerio.engine.core.driver.MelnevoInstallationUtils;

/**
 * Creates the context of each bundle at program start. The bundles are the subclasses of {@link BundleContextBase}
 * listed in the compile-time class index, the engine's (org.solmerio) before the product's, each group by name;
 * each gets the resource directory <code>resources/PACKAGE</code> of the installation, where PACKAGE is the package
 * of its context class.
 */
public class BundleLoader {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Directory (relative to the installation) holding the resource directories of the bundles. */
	private static final String RESOURCES_DIRECTORY = "resources";

	/** Whether the bundles were loaded already. */
	private static boolean loaded = false;

	/**
	 * Creates the context of every bundle (once per VM). A bundle whose context cannot be created is logged and
	 * skipped.
	 */
	public static synchronized void loadBundles() {
		if (loaded) {
			return;
		}
		loaded = true;
		List<Class<? extends BundleContextBase>> contextClasses = new ArrayList<>();
		ClassIndex.getSubclasses(BundleContextBase.class, BundleLoader.class.getClassLoader())
				.forEach(contextClasses::add);
		// The engine's bundles come first, as the product's bundles use their contexts while loading (e.g. the UI
		// bundle's JavaScript module of generated data classes).
		contextClasses.sort(Comparator.<Class<?>, Boolean> comparing(
				contextClass -> !contextClass.getName().startsWith("org.solmerio.")).thenComparing(Class::getName));
		for (Class<? extends BundleContextBase> contextClass : contextClasses) {
			if (Modifier.isAbstract(contextClass.getModifiers())) {
				continue;
			}
			String packageName = contextClass.getPackage().getName();
			BundleInfo bundleInfo = new BundleInfo(
					MelnevoInstallationUtils.locateFile(RESOURCES_DIRECTORY + "/" + packageName));
			try {
				contextClass.getConstructor(BundleInfo.class).newInstance(bundleInfo);
				LOGGER.debug("Loaded bundle " + packageName);
			} catch (InvocationTargetException e) {
				LOGGER.error("Could not load bundle " + packageName + ": " + e.getCause(), e.getCause());
			} catch (ReflectiveOperationException | LinkageError e) {
				LOGGER.error("Could not load bundle " + packageName + ": " + e, e);
			}
		}
	}
}
