package org.solmerio.engine.core.bundle;

import java.io.File;

/**
 * Describes a bundle: a part of the application with its own classes (below the package of its
 * bundle context) and its own resource directory.
 */
public class BundleInfo {

	/** The directory holding the bundle's resources. */
	private final File resourceDirectory;

	/** Constructor. */
	public BundleInfo(File resourceDirectory) {
		this.resourceDirectory = resourceDirectory;
	}

	/** Returns the directory holding the bundle's resources. */
	public File getResourceDirectory() {
		return resourceDirectory;
	}
}
