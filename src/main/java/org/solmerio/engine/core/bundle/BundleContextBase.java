package org.solmerio.engine.core.bundle;

import java.io.File;

import org.atteo.classindex.IndexSubclasses;

/**
 * Base class of the context of a bundle. Each bundle has a subclass that is kept as singleton; the
 * package of that subclass is the root package of the bundle's classes.
 */
@IndexSubclasses
public abstract class BundleContextBase {

	/** Information about the bundle. */
	private final BundleInfo bundleInfo;

	/** Constructor. */
	protected BundleContextBase(BundleInfo bundleInfo) {
		this.bundleInfo = bundleInfo;
	}

	/** Returns the file with the given path relative to the bundle's resource directory. */
	public File getResourceAsFile(String path) {
		return new File(bundleInfo.getResourceDirectory(), path);
	}

	/**
	 * Fails if the given singleton instance of a bundle context has not been created yet.
	 *
	 * @throws IllegalStateException
	 *             if the instance is null
	 */
	protected static void assertInstanceIsNotNull(BundleContextBase instance) {
		if (instance == null) {
			throw new IllegalStateException("The bundle context has not been created yet.");
		}
	}
}
