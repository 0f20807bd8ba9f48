package com.melnevo.index;

import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.core.driver.MelnevoInstallationUtils;

/**
 * Bundle context of the Melnevo index bundle. Besides the bundle's resources it gives the version details of the
 * running build.
 */
public class BundleContext extends BundleContextBase {

	/** Directory (relative to the installation) that holds the resource directories of the bundles. */
	private static final String RESOURCE_DIRECTORY = "resources";

	/** Version details used when the classes do not come from a jar with version information. */
	private static final String DEVELOPMENT_BUILD = "development build";

	/** The singleton instance. */
	private static BundleContext instance;

	/**
	 * Constructor. Only the first constructed context becomes the singleton.
	 */
	public BundleContext(BundleInfo bundleInfo) {
		super(bundleInfo);

		synchronized (BundleContext.class) {
			if (instance == null) {
				instance = this;
			}
		}
	}

	/**
	 * Returns the singleton instance. If no bundle context was constructed yet, one with the resource directory of
	 * the installation is created.
	 */
	public synchronized static BundleContext getInstance() {
		if (instance == null) {
			new BundleContext(new BundleInfo(MelnevoInstallationUtils
					.locateFile(RESOURCE_DIRECTORY + "/" + BundleContext.class.getPackage().getName())));
		}
		return instance;
	}

	/**
	 * Returns the details of the running build: the implementation version from the manifest of the jar holding this
	 * bundle (e.g. the build number), or "development build" if there is none.
	 */
	public String getMelnevoVersionDetails() {
		Package bundlePackage = BundleContext.class.getPackage();
		if (bundlePackage != null && bundlePackage.getImplementationVersion() != null) {
			return bundlePackage.getImplementationVersion();
		}
		return DEVELOPMENT_BUILD;
	}
}
