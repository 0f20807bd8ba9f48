package com.melnevo.service.testimpact.prioritization;

import com.melnevo.service.testimpact.prioritization.hints.IMethodPrioritizationHint;
import com.melnevo.service.testimpact.prioritization.hints.MethodPrioritizationHint;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Represents a method covered by a test and wraps all information about this method that might be important for the
 * prioritization.
 */
public class CoveredMethodInfo {

	/** This hint is set for methods that are not reliably covered by the test. */
	public static final IMethodPrioritizationHint NOT_RELIABLY_COVERED = MethodPrioritizationHint.create("NOT_RELIABLY_COVERED");

	private final String methodKey;

	/**
	 * A hint equal to one already present is not added again, so the first one added is kept.
	 */
	private Set<IMethodPrioritizationHint> prioritizationHints = new HashSet<>();

	public CoveredMethodInfo(String methodKey) {
		this.methodKey = methodKey;
	}

	/** Adds a new {@link IMethodPrioritizationHint} to this method. */
	public void addPrioritizationHint(IMethodPrioritizationHint hint) {
		prioritizationHints.add(hint);
	}

	/** Returns if this method has a given {@link IMethodPrioritizationHint}. */
	public boolean hasPrioritizationHint(IMethodPrioritizationHint hint) {
		return prioritizationHints.contains(hint);
	}

	/**
	 * Returns a score for this method based on its {@link IMethodPrioritizationHint}s. Each hint modifies the weight of
	 * this method by a given amount described by the hint.
	 */
	public double computeScore() {
		// The score is the product of all hint influences, starting at 1.0; with no hints it stays
		// 1.0. For example, influences 0.5 and 2.0 give 1.0, and a hint with the default influence
		// of 1.0 (such as NOT_RELIABLY_COVERED) leaves the score unchanged.
		double score = 1.0;
		for (IMethodPrioritizationHint hint : prioritizationHints) {
			score *= hint.getInfluence();
		}
		return score;
	}

	/**
	 * Equality and hash use only the method key and ignore hints, so a bare new instance for a key
	 * finds or removes a stored instance that carries hints.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(methodKey);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof CoveredMethodInfo) {
			CoveredMethodInfo other = (CoveredMethodInfo) obj;
			return Objects.equals(methodKey, other.methodKey);
		} else {
			return false;
		}
	}

	/** Returns the key of this method. */
	public String getMethodKey() {
		return methodKey;
	}

	@Override
	public String toString() {
		return "CoveredMethodInfo [methodKey=" + methodKey + ", prioritizationHints=" + prioritizationHints + "]";
	}

}
