package org.solmerio.lib.commons.version;

import java.io.Serializable;

/** A version number of the form major.minor. Versions are ordered by major, then minor. */
public class Version implements Comparable<Version>, Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** The major version. */
	private final int major;

	/** The minor version. */
	private final int minor;

	/** Constructor. */
	public Version(int major, int minor) {
		this.major = major;
		this.minor = minor;
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(Version other) {
		if (major != other.major) {
			return Integer.compare(major, other.major);
		}
		return Integer.compare(minor, other.minor);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof Version && compareTo((Version) obj) == 0;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return 31 * major + minor;
	}

	/** Returns the version as "major.minor". */
	@Override
	public String toString() {
		return major + "." + minor;
	}
}
