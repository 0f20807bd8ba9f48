package com.melnevo.core.migration;

/**
 * The released Melnevo versions, oldest first. Used e.g. to mark since when a public API exists. The last constant is
 * the version of this build.
 */
public enum EMelnevoVersion {

	/** Version 5.2.0. */
	VERSION_5_2_0(5, 2, 0),

	/** Version 5.3.0. */
	VERSION_5_3_0(5, 3, 0),

	/** Version 5.4.0. */
	VERSION_5_4_0(5, 4, 0),

	/** Version 5.5.0. */
	VERSION_5_5_0(5, 5, 0);

	/** The version of this build. */
	public static final EMelnevoVersion CURRENT_VERSION = values()[values().length - 1];

	/** The major version. */
	private final int major;

	/** The minor version. */
	private final int minor;

	/** The patch version. */
	private final int patch;

	/** Constructor. */
	EMelnevoVersion(int major, int minor, int patch) {
		this.major = major;
		this.minor = minor;
		this.patch = patch;
	}

	/** @see #major */
	public int getMajor() {
		return major;
	}

	/** @see #minor */
	public int getMinor() {
		return minor;
	}

	/** @see #patch */
	public int getPatch() {
		return patch;
	}

	/**
	 * Returns the version as a single number that orders like the version itself, e.g. 50300 for 5.3.0. Used to
	 * report the version as a metric.
	 */
	public int toMetric() {
		return major * 10000 + minor * 100 + patch;
	}

	/** Returns the version in the form "5.3.0". */
	@Override
	public String toString() {
		return major + "." + minor + "." + patch;
	}
}
