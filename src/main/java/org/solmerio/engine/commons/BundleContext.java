package org.solmerio.engine.commons;

import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.bundle.BundleInfo;

/**
 * Bundle context of the engine's commons bundle (findings, locations and shared utilities). Its
 * package is the root package of the bundle's classes, e.g. for finding the classes that are
 * exported to JavaScript.
 */
public class BundleContext extends BundleContextBase {

	/** The singleton instance. */
	private static BundleContext instance;

	/** Constructor. Only the first constructed context becomes the singleton. */
	public BundleContext(BundleInfo bundleInfo) {
		super(bundleInfo);

		synchronized (BundleContext.class) {
			if (instance == null) {
				instance = this;
			}
		}
	}

	/** Returns the singleton instance. */
	public synchronized static BundleContext getInstance() {
		assertInstanceIsNotNull(instance);
		return instance;
	}
}
