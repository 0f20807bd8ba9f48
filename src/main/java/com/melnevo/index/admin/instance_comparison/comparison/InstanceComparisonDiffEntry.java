package com.melnevo.index.admin.instance_comparison.comparison;

import java.io.Serializable;

import org.solmerio.lib.commons.diff.DiffDescription;

/**
 * A difference found when comparing two instances: the compared key with its value on the local and on the remote
 * instance and, for values present on both, a line-based diff of the values.
 */
public class InstanceComparisonDiffEntry implements Serializable {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The compared key. */
	private final String key;

	/** The value on the local instance. */
	private final String localValue;

	/** The value on the remote instance. */
	private final String remoteValue;

	/** The diff of the two values, {@code null} if the key exists on one instance only. */
	private final DiffDescription diff;

	/** Constructor for a key that exists on one instance only. */
	public InstanceComparisonDiffEntry(String key, String localValue, String remoteValue) {
		this(key, localValue, remoteValue, null);
	}

	/** Constructor. */
	public InstanceComparisonDiffEntry(String key, String localValue, String remoteValue, DiffDescription diff) {
		this.key = key;
		this.localValue = localValue;
		this.remoteValue = remoteValue;
		this.diff = diff;
	}

	/** Returns the compared key. */
	public String getKey() {
		return key;
	}

	/** Returns the value on the local instance. */
	public String getLocalValue() {
		return localValue;
	}

	/** Returns the value on the remote instance. */
	public String getRemoteValue() {
		return remoteValue;
	}

	/** Returns the diff of the two values, {@code null} if the key exists on one instance only. */
	public DiffDescription getDiff() {
		return diff;
	}
}
