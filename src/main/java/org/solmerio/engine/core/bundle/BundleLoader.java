package org.solmerio.engine.core.bundle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.atteo.classindex.ClassIndex;
import org.solmerio.engine.core.driver.MelnevoInstallationUtils;

/**
 * Creates the context of each bundle at program start. The bundles are the subclasses of {@link BundleContextBase}
 * listed in the compile-time class index; each gets the resource directory <code>resources/PACKAGE</code> of the
 * installation, where PACKAGE is the package of its context class.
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
		for (Class<? extends BundleContextBase> contextClass : ClassIndex.getSubclasses(BundleContextBase.class,
				BundleLoader.class.getClassLoader())) {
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
