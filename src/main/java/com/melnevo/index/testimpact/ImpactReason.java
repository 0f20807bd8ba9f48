package com.melnevo.index.testimpact;

import java.io.Serializable;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

import org.solmerio.engine.index.shared.tests.ETestExecutionResult;

/**
 * Why a test (coverage unit) is impacted, i.e. should be run again: because methods it covers were changed or
 * deleted, or because its last execution did not pass.
 */
public class ImpactReason implements Serializable {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The time of the latest change or deletion of covered code, {@code null} if there was none. */
	private Long latestCodeChangeTimestamp;

	/** The changed methods covered by the test. */
	private final Set<MethodId> changedMethods = new HashSet<>();

	/** Whether methods covered by the test were deleted. */
	private boolean coveredCodeDeleted = false;

	/** The results of the last executions that did not pass. */
	private final Set<ETestExecutionResult> testResults = EnumSet.noneOf(ETestExecutionResult.class);

	/** Returns the reason that the given methods covered by the test were changed at the given time. */
	public static ImpactReason codeChangeAt(long timestamp, Collection<MethodId> changedMethods) {
		ImpactReason reason = new ImpactReason();
		reason.latestCodeChangeTimestamp = timestamp;
		reason.changedMethods.addAll(changedMethods);
		return reason;
	}

	/** Returns the reason that methods covered by the test were deleted at the given time. */
	public static ImpactReason codeDeletionAt(long timestamp) {
		ImpactReason reason = new ImpactReason();
		reason.latestCodeChangeTimestamp = timestamp;
		reason.coveredCodeDeleted = true;
		return reason;
	}

	/** Returns the reason that the last execution of the test had the given (not passing) result. */
	public static ImpactReason testResultOf(ETestExecutionResult result) {
		ImpactReason reason = new ImpactReason();
		reason.testResults.add(result);
		return reason;
	}

	/** Returns a reason that combines the given reasons. */
	public static ImpactReason merge(ImpactReason first, ImpactReason second) {
		ImpactReason result = new ImpactReason();
		for (ImpactReason reason : new ImpactReason[] { first, second }) {
			if (reason.latestCodeChangeTimestamp != null && (result.latestCodeChangeTimestamp == null
					|| reason.latestCodeChangeTimestamp > result.latestCodeChangeTimestamp)) {
				result.latestCodeChangeTimestamp = reason.latestCodeChangeTimestamp;
			}
			result.changedMethods.addAll(reason.changedMethods);
			result.coveredCodeDeleted |= reason.coveredCodeDeleted;
			result.testResults.addAll(reason.testResults);
		}
		return result;
	}

	/**
	 * Replaces each changed method by the result of the given function, e.g. to translate method ids to a new
	 * revision. Methods for which the function returns {@code null} are dropped.
	 */
	public void transform(Function<MethodId, MethodId> function) {
		Set<MethodId> transformed = new HashSet<>();
		for (MethodId method : changedMethods) {
			MethodId newMethod = function.apply(method);
			if (newMethod != null) {
				transformed.add(newMethod);
			}
		}
		changedMethods.clear();
		changedMethods.addAll(transformed);
	}

	/** Returns the time of the latest change or deletion of covered code, {@code null} if there was none. */
	public Long getLatestCodeChangeTimestamp() {
		return latestCodeChangeTimestamp;
	}

	/** Returns the changed methods covered by the test. */
	public Set<MethodId> getChangedMethods() {
		return changedMethods;
	}

	/** Returns whether methods covered by the test were deleted. */
	public boolean isCoveredCodeDeleted() {
		return coveredCodeDeleted;
	}

	/** Returns the results of the last executions that did not pass. */
	public Set<ETestExecutionResult> getTestResults() {
		return testResults;
	}
}
