package com.melnevo.service.testimpact.prioritization;

import com.melnevo.index.testgap.MethodLocation;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * {@link IPrioritizableTests} that contains a single test for prioritization.
 */
@ExportToJavaScript
public class PrioritizableTest implements IPrioritizableTests {

	private final String uniformPath;
	private final ETestSelectionReason selectionReason;
	/** The partition this test belongs to. */
	private final String partition;

	/** If set, the duration of the test (this can also be 0 milliseconds if this is set). */
	private Long durationInMs = null;

	/**
	 * All {@link MethodLocation}s covered by this test. <code>Null</code> if the covered methods have not been set.
	 */
	private transient Set<MethodLocation> coveredMethods = null;

	/**
	 * All {@link MethodLocation}s in {@link #coveredMethods} that are not already marked as covered by other tests in
	 * this round or higher priority rounds.
	 */
	private transient Set<MethodLocation> currentAdditionallyCoveredMethods = null;

	/**
	 * Stays 0 until the strategy sets a score.
	 */
	private double currentScore;

	/** Constructor. */
	public PrioritizableTest(String uniformPath, ETestSelectionReason selectionReason, String partition) {
		this.uniformPath = uniformPath;
		this.selectionReason = selectionReason;
		this.partition = partition;
	}

	/** Creates an instance for the given test as {@link ETestSelectionReason#ADDED_OR_MODIFIED_TEST}. */
	public static PrioritizableTest createForAddedOrModifiedTest(TestDetails testDetails, String partition) {
		return new PrioritizableTest(testDetails.uniformPath, ETestSelectionReason.ADDED_OR_MODIFIED_TEST, partition);
	}

	/** Sets {@link #durationInMs}. */
	public void setDurationInMs(Long durationInMs) {
		this.durationInMs = durationInMs;
	}

	/** Returns whether the duration of this test has been set. */
	boolean isDurationSet() {
		return durationInMs != null;
	}

	/** Sets {@link #coveredMethods}. */
	public void setCoveredMethods(Set<MethodLocation> coveredMethods) {
		// Both sets are copies, so narrowing the additional coverage later changes neither the
		// caller's set nor coveredMethods. Both start out with equal contents.
		this.coveredMethods = new HashSet<>(coveredMethods);
		this.currentAdditionallyCoveredMethods = new HashSet<>(coveredMethods);
	}

	/** Returns the partition. */
	public String getPartition() {
		return partition;
	}

	@Override
	public Set<ETestSelectionReason> getSelectionReasons() {
		// A single test always has exactly one selection reason.
		return Collections.singleton(selectionReason);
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
	public long getDurationInMs(long durationValueIfNotSet) {
		if (!isDurationSet()) {
			return durationValueIfNotSet;
		}
		return durationInMs;
	}

	@Override
	public Set<MethodLocation> getCoveredMethods() {
		return CollectionUtils.asUnmodifiable(coveredMethods);
	}

	/** See {@link #currentAdditionallyCoveredMethods}. */
	Set<MethodLocation> getCurrentAdditionallyCoveredMethods() {
		return CollectionUtils.asUnmodifiable(currentAdditionallyCoveredMethods);
	}

	@Override
	public void retainAdditionallyCoveredMethods(Set<MethodLocation> methodsToKeep) {
		// setCoveredMethods must be called first, otherwise this throws NullPointerException.
		// Repeated calls only shrink the set, until resetCurrentAdditionallyCoveredMethods
		// restores it.
		this.currentAdditionallyCoveredMethods.retainAll(methodsToKeep);
	}

	/**
	 * Resets {@link #currentAdditionallyCoveredMethods} to all {@link #coveredMethods} so it can be computed from
	 * scratch.
	 */
	public void resetCurrentAdditionallyCoveredMethods() {
		// Requires setCoveredMethods to have been called, because copying a null set throws.
		this.currentAdditionallyCoveredMethods = new HashSet<>(coveredMethods);
	}

	@Override
	public long getNumberOfCoveredMethods() {
		// Throws NullPointerException if setCoveredMethods was never called.
		return coveredMethods.size();
	}

	@Override
	public long getNumberOfCurrentAdditionallyCoveredMethods() {
		return currentAdditionallyCoveredMethods.size();
	}

	/** Creates a {@link PartitionAndPath} from {@link #partition} and {@link #uniformPath}. */
	public PartitionAndPath createPartitionAndPath() {
		return new PartitionAndPath(partition, toUniformPath());
	}

	/**
	 * Returns a {@link UniformPath} that encodes the {@link #uniformPath}.
	 */
	public UniformPath toUniformPath() {
		return TestUniformPathUtils.convertToUniformPath(uniformPath);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		PrioritizableTest that = (PrioritizableTest) o;
		// Identity is only uniform path plus partition. Reason, duration, score and coverage are
		// ignored, so two entries for the same test collapse into one in a HashSet.
		return Objects.equals(uniformPath, that.uniformPath) && Objects.equals(partition, that.partition);
	}

	@Override
	public int hashCode() {
		return Objects.hash(uniformPath, partition);
	}
}
