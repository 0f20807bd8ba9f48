package org.solmerio.engine.index.repository.filesystem.multiversion;

import org.solmerio.engine.index.shared.RepositoryException;

/**
 * A commit of a multi-version file system repository: a subdirectory of the
 * base directory whose numeric name is the commit timestamp (milliseconds since
 * 1970). Commits are ordered by timestamp.
 */
public class MultiVersionFileSystemCommit implements Comparable<MultiVersionFileSystemCommit> {

	/** The name of the directory holding the files of the commit. */
	private final String directoryName;

	/** The timestamp of the commit. */
	private final long timestamp;

	/**
	 * Constructor.
	 *
	 * @throws RepositoryException
	 *             if the directory name is not a number.
	 */
	public MultiVersionFileSystemCommit(String directoryName) throws RepositoryException {
		this.directoryName = directoryName;
		try {
			this.timestamp = Long.parseLong(directoryName);
		} catch (NumberFormatException e) {
			throw new RepositoryException("The directory name \"" + directoryName
					+ "\" is not a timestamp (milliseconds since January 1, 1970 00:00:00.000 GMT).", e);
		}
	}

	/** Returns the name of the directory holding the files of the commit. */
	public String getDirectoryName() {
		return directoryName;
	}

	/** Returns the timestamp of the commit. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Orders by timestamp, then by directory name. */
	@Override
	public int compareTo(MultiVersionFileSystemCommit other) {
		int result = Long.compare(timestamp, other.timestamp);
		if (result != 0) {
			return result;
		}
		return directoryName.compareTo(other.directoryName);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		return other instanceof MultiVersionFileSystemCommit
				&& directoryName.equals(((MultiVersionFileSystemCommit) other).directoryName);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return directoryName.hashCode();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return directoryName;
	}
}
