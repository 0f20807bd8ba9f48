package com.melnevo.service.testimpact.prioritization;

import com.melnevo.index.testgap.MethodLocation;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * {@link IPrioritizableTests} that contains a cluster of tests for prioritization. This cluster behaves like a regular
 * test towards the prioritization algorithms: it has a set of covered methods and a duration and is thus prioritized as
 * a whole. In case of large clusters containing hundreds of tests, this is significantly faster than reasoning about
 * each test individually.
 */

public class PrioritizableTestCluster implements IPrioritizableTests {

	private final String clusterId;

	private final List<PrioritizableTest> tests;
	private double currentScore;

	/**
	 * Computed on first access and cached. Later changes to member tests' coverage are not
	 * reflected.
	 */
	private Set<MethodLocation> coveredMethods = null;

	public PrioritizableTestCluster(String clusterId, List<PrioritizableTest> tests) {
		this.clusterId = clusterId;
		this.tests = tests;
	}

	/** Returns the unique ID of this cluster. */
	public String getClusterId() {
		return clusterId;
	}

	/** Returns the list of tests in this cluster */
	public List<PrioritizableTest> getTests() {
		return CollectionUtils.asUnmodifiable(tests);
	}

	@Override
	public Set<ETestSelectionReason> getSelectionReasons() {
		// Union of all members' reasons. An empty cluster has no reasons.
		return tests.stream().flatMap(test -> test.getSelectionReasons().stream())
				.collect(Collectors.toSet());
	}

	@Override
	public long getDurationInMs(long durationValueIfNotSet) {
		// Unset durations count as durationValueIfNotSet. For example, members of 100 ms, unset
		// and 50 ms with a default of 10 give 160.
		return tests.stream().map(test -> test.getDurationInMs(durationValueIfNotSet))
				.reduce(0L, Long::sum);
	}

	@Override
	public void setCurrentScore(double currentScore) {
		this.currentScore = currentScore;
	}

	@Override
	public double getCurrentScore() {
		return currentScore;
	}

	@Override
	public Set<MethodLocation> getCoveredMethods() {
		if (coveredMethods == null) {
			this.coveredMethods = tests.stream().flatMap(test -> test.getCoveredMethods().stream())
					.collect(Collectors.toSet());
		}
		return coveredMethods;
	}

	@Override
	public long getNumberOfCoveredMethods() {
		return this.getCoveredMethods().size();
	}

	@Override
	public void retainAdditionallyCoveredMethods(Set<MethodLocation> methodsToKeep) {
		tests.forEach(test -> test.retainAdditionallyCoveredMethods(methodsToKeep));
	}

	@Override
	public long getNumberOfCurrentAdditionallyCoveredMethods() {
		// distinct makes a method covered by several members count once.
		return tests.stream().flatMap(test -> test.getCurrentAdditionallyCoveredMethods().stream()).distinct()
				.count();
	}
}
