package org.solmerio.engine.sourcecode;

import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.bundle.BundleInfo;

/**
 * Bundle context of the source code bundle, accessible as a singleton.
 */
public class BundleContext extends BundleContextBase {
	
	/** Singleton Instance */
	private static BundleContext instance;

	/**
	 * Constructor. Only the first created instance is kept as singleton.
	 */
	public BundleContext(BundleInfo bundleInfo) {
		super(bundleInfo);
		// Locks on the class object, the same lock as the static synchronized getInstance. Later
		// instances are still built but are never returned by getInstance.
		synchronized (BundleContext.class) {
			if (instance != null) {
				return;
			}
			instance = this;
		}
	}

	/**
	 * Get the singleton instance of this BundleContext.
	 */
	public static synchronized BundleContext getInstance() {
		assertInstanceIsNotNull(instance);
		return instance;
	}
}
