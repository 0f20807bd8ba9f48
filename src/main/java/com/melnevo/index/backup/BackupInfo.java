package com.melnevo.index.backup;

import java.util.Comparator;
import java.util.Objects;

/**
 * Describes an existing backup: its identifier within its location (e.g. the path of the zip file) and the time it was
 * last modified. Backups are ordered by time, the oldest first.
 */
public class BackupInfo implements Comparable<BackupInfo> {

	/** Orders by timestamp, then by identifier. */
	private static final Comparator<BackupInfo> COMPARATOR = Comparator.comparingLong(BackupInfo::getTimestamp)
			.thenComparing(BackupInfo::getBackupIdentifier);

	/** The identifier of the backup within its location. */
	private final String backupIdentifier;

	/** The time the backup was last modified, in milliseconds since the epoch. */
	private final long timestamp;

	/** Constructor. */
	public BackupInfo(String backupIdentifier, long timestamp) {
		this.backupIdentifier = backupIdentifier;
		this.timestamp = timestamp;
	}

	/** Returns the identifier of the backup within its location. */
	public String getBackupIdentifier() {
		return backupIdentifier;
	}

	/** Returns the time the backup was last modified, in milliseconds since the epoch. */
	public long getTimestamp() {
		return timestamp;
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(BackupInfo other) {
		return COMPARATOR.compare(this, other);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof BackupInfo)) {
			return false;
		}
		BackupInfo info = (BackupInfo) other;
		return timestamp == info.timestamp && backupIdentifier.equals(info.backupIdentifier);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(backupIdentifier, timestamp);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return backupIdentifier;
	}
}
