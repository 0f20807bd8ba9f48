package com.melnevo.service.testimpact.prioritization;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * A simple wrapper around a test partition, test uniform path and covered methods to store prioritization-related
 * information.
 */
@ExportToJavaScript
public class TestForPrioritization {

	public String uniformPath;

	/**
	 * Sorts by current score in ascending order; callers that want the highest score first must
	 * reverse it.
	 */
	public static final Comparator<TestForPrioritization> COMPARATOR_BY_SCORE = Comparator.comparingDouble(TestForPrioritization::getCurrentScore);

	public final ETestSelectionReason selectionReason;
	public final String partition;

	/**
	 * Null means no duration is known, which keeps an unset duration distinct from 0 ms.
	 */
	private Long durationInMs = null;

	/**
	 * Both sets are null until setCoveredMethods or setCoveredMethodInfos runs, and the checked
	 * accessors throw IllegalStateException before that. coveredMethods holds the full coverage,
	 * while currentAdditionallyCoveredMethods is a working copy that only shrinks until it is
	 * reset.
	 */
	private transient Set<CoveredMethodInfo> coveredMethods;
	private transient Set<CoveredMethodInfo> currentAdditionallyCoveredMethods;
	private double currentScore;

	/** Constructor. */
	public TestForPrioritization(String uniformPath, ETestSelectionReason selectionReason, String partition) {
		this.uniformPath = uniformPath;
		this.selectionReason = selectionReason;
		this.partition = partition;
	}

	/** Constructs a {@link TestForPrioritization} for a test that was added or modified. */
	public static TestForPrioritization createForAddedOrModifiedTest(TestDetails testDetails, String partition) {
		return new TestForPrioritization(testDetails.uniformPath, ETestSelectionReason.ADDED_OR_MODIFIED_TEST,
				partition);
	}

	/**
	 * Sets the duration of the test in milliseconds.
	 */
	public void setDurationInMs(Long durationInMs) {
		this.durationInMs = durationInMs;
	}

	/**
	 * Returns the duration of the test, if {@link #setDurationInMs} was called. Falls back to the given value if no
	 * duration is set.
	 */
	public long getDurationInMs(long durationValueIfNotSet) {
		if (!isDurationSet()) {
			return durationValueIfNotSet;
		}
		// durationInMs is non-null here, so unboxing cannot throw.
		return durationInMs;
	}

	/**
	 * Returns whether the duration of the test has been set by {@link #setDurationInMs}.
	 */
	public boolean isDurationSet() {
		return durationInMs != null;
	}

	/** Sets the current prioritization score. */
	public void setCurrentScore(double currentScore) {
		this.currentScore = currentScore;
	}

	/** Returns the last saved prioritization score. */
	public double getCurrentScore() {
		return currentScore;
	}

	/** Returns a new partition-and-path instance to look up this test. */
	public PartitionAndPath createPartitionAndPath() {
		return new PartitionAndPath(partition, toUniformPath());
	}

	/** Returns the {@link #uniformPath} with a guaranteed correct {@link UniformPath.EType}. */
	public UniformPath toUniformPath() {
		return UniformPathCompatibilityUtil.convert(UniformPath.EType.TEST, uniformPath);
	}

	/**
	 * Returns true if covered methods were set using one of the {@link #setCoveredMethods} methods.
	 */
	public boolean areCoveredMethodsSet() {
		return coveredMethods != null;
	}

	/**
	 * Sets the {@link CoveredMethodInfo}s this test is covering. See {@link #getAllCoveredMethodInfos()} for more details.
	 */
	public void setCoveredMethodInfos(Set<CoveredMethodInfo> coveredMethods) {
		// The given set is stored without copying, and the working copy is rebuilt from it at
		// once.
		this.coveredMethods = coveredMethods;
		resetCurrentAdditionallyCoveredMethods();
	}

	/**
	 * Sets the keys of the methods this test is covering. See {@link #getAllCoveredMethods()} for more details.
	 */
	public void setCoveredMethods(Set<String> coveredMethodKeys) {
		setCoveredMethodInfos(convertToMethodInfo(coveredMethodKeys));
	}

	/**
	 * Resets {@link #getAllCurrentAdditionallyCoveredMethods()} back to all methods from {@link #getAllCoveredMethods()}.
	 */
	public void resetCurrentAdditionallyCoveredMethods() {
		ensureCoveredMethodsInitialized();
		// A fresh set, so later removals and intersections never change coveredMethods.
		currentAdditionallyCoveredMethods = new HashSet<>();
		currentAdditionallyCoveredMethods.addAll(coveredMethods);
	}

	/**
	 * Returns all {@link CoveredMethodInfo}s covered by this test (see {@link #setCoveredMethodInfos} how to set
	 * these). These represent the full coverage of this test. The set should not be changed by calling algorithms.
	 */
	public Set<CoveredMethodInfo> getAllCoveredMethodInfos() {
		ensureCoveredMethodsInitialized();
		return coveredMethods;
	}

	/**
	 * Returns all currently additionally covered {@link CoveredMethodInfo}s for this test.
	 */
	public Set<CoveredMethodInfo> getAllCurrentAdditionallyCoveredMethodInfos() {
		ensureCoveredMethodsInitialized();
		return currentAdditionallyCoveredMethods;
	}

	/**
	 * Same as {@link #getAllCoveredMethodInfos()} but maps it to the method keys.
	 */
	public Set<String> getAllCoveredMethods() {
		return convertToMethodKeys(getAllCoveredMethodInfos());
	}

	/**
	 * Same as {@link #getAllCurrentAdditionallyCoveredMethodInfos()} but maps it to the method keys.
	 */
	public Set<String> getAllCurrentAdditionallyCoveredMethods() {
		return convertToMethodKeys(getAllCurrentAdditionallyCoveredMethodInfos());
	}

	/**
	 * Returns all {@link #getAllCoveredMethods} whose {@link CoveredMethodInfo} does not carry the
	 * {@link CoveredMethodInfo#NOT_RELIABLY_COVERED} hint.
	 */
	public Set<String> getReliablyCoveredMethods() {
		return convertToMethodKeys(filterMethodInfos(getAllCoveredMethodInfos(), methodInfo -> !methodInfo.hasPrioritizationHint(
				CoveredMethodInfo.NOT_RELIABLY_COVERED)));
	}

	/**
	 * Returns all {@link #getAllCurrentAdditionallyCoveredMethods()} whose {@link CoveredMethodInfo} does not carry the
	 * {@link CoveredMethodInfo#NOT_RELIABLY_COVERED} hint.
	 */
	public Set<String> getReliablyCurrentAdditionallyCoveredMethods() {
		return convertToMethodKeys(filterMethodInfos(getAllCurrentAdditionallyCoveredMethodInfos(),
				methodInfo -> !methodInfo.hasPrioritizationHint(CoveredMethodInfo.NOT_RELIABLY_COVERED)));
	}

	/** Returns the sum of the weights of methods from {@link #getAllCoveredMethodInfos()}. */
	public double getAllCoveredMethodsWeight() {
		// Requires covered methods to be set. An empty set sums to 0.0, and method scores 1.0 and
		// 0.5 sum to 1.5.
		return coveredMethods.stream().mapToDouble(CoveredMethodInfo::computeScore).sum();
	}

	/**
	 * Returns the sum of the weights of methods from {@link #getAllCurrentAdditionallyCoveredMethodInfos()}.
	 */
	public double getAllCurrentAdditionallyCoveredMethodsWeight() {
		// Requires covered methods to be set; the sum falls as methods are removed from the
		// working copy.
		return currentAdditionallyCoveredMethods.stream().mapToDouble(CoveredMethodInfo::computeScore).sum();
	}

	/**
	 * Removes the covered method info (belonging to the supplied key) from the current additionally covered methods.
	 * Affects the current additionally covered methods and not the all covered methods.
	 */
	public void removeFromCurrentAdditionallyCoveredMethods(String methodKey) {
		ensureCoveredMethodsInitialized();
		// The fresh instance matches the stored one because CoveredMethodInfo compares by key
		// alone; an unknown key changes nothing.
		currentAdditionallyCoveredMethods.remove(new CoveredMethodInfo(methodKey));
	}

	/**
	 * Removes all method info's from the current additionally covered methods that do not exist in
	 * {@code methodKeysToKeep}.
	 */
	public void intersectCurrentAdditionallyCoveredMethods(Collection<String> methodKeysToKeep) {
		ensureCoveredMethodsInitialized();
		// Keys in methodKeysToKeep that are not currently covered are not added; this only removes
		// entries.
		currentAdditionallyCoveredMethods.retainAll(convertToMethodInfo(methodKeysToKeep));
	}

	private void ensureCoveredMethodsInitialized() {
		if (!areCoveredMethodsSet()) {
			throw new IllegalStateException("coveredMethods is not initialized");
		}
	}

	private static Set<CoveredMethodInfo> convertToMethodInfo(Collection<String> methodKeys) {
		// Duplicate keys collapse into one entry, and the created infos carry no hints.
		return methodKeys.stream().map(CoveredMethodInfo::new).collect(Collectors.toSet());
	}

	private static Set<String> convertToMethodKeys(Set<CoveredMethodInfo> coveredMethodInfos) {
		return coveredMethodInfos.stream().map(CoveredMethodInfo::getMethodKey).collect(Collectors.toSet());
	}

	private static Set<CoveredMethodInfo> filterMethodInfos(Set<CoveredMethodInfo> methodInfos,
			Predicate<CoveredMethodInfo> filter) {
		return CollectionUtils.filterToSet(methodInfos, filter);
	}

	/**
	 * Equality uses only the uniform path and the partition, and ignores score, duration and
	 * coverage, so a set keeps at most one test per path and partition pair.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		TestForPrioritization that = (TestForPrioritization) o;
		return Objects.equals(uniformPath, that.uniformPath) && Objects.equals(partition, that.partition);
	}

	@Override
	public int hashCode() {
		return Objects.hash(uniformPath, partition);
	}

}
