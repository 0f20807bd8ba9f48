package com.melnevo.index.admin.instance_comparison.comparison;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The result of comparing the contributions of one contributor of two instances: the entries only on the local
 * instance, the entries only on the remote instance and the entries with different values.
 */
public abstract class InstanceComparisonResultBase implements Serializable {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The name of the contributor. */
	private final String contributor;

	/** The entries only on the local instance. */
	private final List<InstanceComparisonDiffEntry> onlyLocal;

	/** The entries only on the remote instance. */
	private final List<InstanceComparisonDiffEntry> onlyRemote;

	/** The entries with different values. */
	private final List<InstanceComparisonDiffEntry> differences;

	/** Constructor. */
	protected InstanceComparisonResultBase(String contributor, List<InstanceComparisonDiffEntry> onlyLocal,
			List<InstanceComparisonDiffEntry> onlyRemote, List<InstanceComparisonDiffEntry> differences) {
		this.contributor = contributor;
		this.onlyLocal = new ArrayList<>(onlyLocal);
		this.onlyRemote = new ArrayList<>(onlyRemote);
		this.differences = new ArrayList<>(differences);
	}

	/** Returns the name of the contributor. */
	public String getContributor() {
		return contributor;
	}

	/** Returns the entries only on the local instance. */
	public List<InstanceComparisonDiffEntry> getOnlyLocal() {
		return onlyLocal;
	}

	/** Returns the entries only on the remote instance. */
	public List<InstanceComparisonDiffEntry> getOnlyRemote() {
		return onlyRemote;
	}

	/** Returns the entries with different values. */
	public List<InstanceComparisonDiffEntry> getDifferences() {
		return differences;
	}

	/** Returns whether the compared contributions are equal. */
	public boolean isEqual() {
		return onlyLocal.isEmpty() && onlyRemote.isEmpty() && differences.isEmpty();
	}
}
