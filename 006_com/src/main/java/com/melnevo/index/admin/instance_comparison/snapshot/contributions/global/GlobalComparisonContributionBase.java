/*
 * Turns two global contributions into one result by comparing their key-value maps. It separates
 * keys present only locally, keys present only remotely, and shared keys whose values differ.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.global;

import com.melnevo.index.admin.instance_comparison.comparison.GlobalComparisonResult;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase;

import java.util.Map;

/**
 * Base class for global comparison contributions.
 */
public abstract class GlobalComparisonContributionBase extends InstanceComparisonContributionBase {

	private static final long serialVersionUID = 1L;

	public GlobalComparisonContributionBase(String contributor) {
		super(contributor);
	}

	@Override
	public GlobalComparisonResult computeComparisonResult(InstanceComparisonContributionBase other) {
		// The receiver is the local side and the argument the remote side. Swapping them swaps
		// which list each key lands in.
		Map<String, String> localValues = getValues();
		Map<String, String> remoteValues = other.getValues();

		return new GlobalComparisonResult(contributor, computeOnlyInOneInstance(localValues, remoteValues, true),
				computeOnlyInOneInstance(remoteValues, localValues, false),
				computeDiffs(localValues, remoteValues));
	}

	@Override
	public String toString() {
		return "Global comparison: " + contributor;
	}
}
