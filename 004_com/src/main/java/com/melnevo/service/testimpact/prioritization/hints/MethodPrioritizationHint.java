package com.melnevo.service.testimpact.prioritization.hints;

import java.util.Objects;

/**
 * Represents features of a {@link com.melnevo.service.testimpact.prioritization.CoveredMethodInfo} relevant to
 * influencing the test prioritization. Use {@link MethodPrioritizationHint#create} to create an instance of this by
 * specifying a name and an influence value. These hints will then be used to compute the score of the covered method.
 */
public class MethodPrioritizationHint implements IMethodPrioritizationHint {

	/** The default influence of a hint. */
	public static final double DEFAULT_INFLUENCE = 1.0;

	private final String name;
	private final double influence;

	/**
	 * Private, so instances come only from create.
	 */
	private MethodPrioritizationHint(String name, double influence) {
		this.name = name;
		this.influence = influence;
	}

	/** Returns the hint with the given name and the {@link #DEFAULT_INFLUENCE} as influence. */
	public static IMethodPrioritizationHint create(String name) {
		return create(name, DEFAULT_INFLUENCE);
	}

	/** Returns the hint with the given name and influence. */
	public static IMethodPrioritizationHint create(String name, double influence) {
		return new MethodPrioritizationHint(name, influence);
	}

	/** Returns the name of the hint. */
	public String getName() {
		return name;
	}

	@Override
	public double getInfluence() {
		return influence;
	}

	@Override
	public int hashCode() {
		// Equality and hash use only the name and ignore the influence, so create("X", 0.5) equals
		// create("X", 2.0). A hint set then keeps only the first of the two, and
		// hasPrioritizationHint matches by name alone.
		return Objects.hash(name);
	}

	@Override
	public boolean equals(Object obj) {
		// Other IMethodPrioritizationHint implementations are never equal to this one, even when
		// they share a name.
		if (obj instanceof MethodPrioritizationHint) {
			MethodPrioritizationHint other = (MethodPrioritizationHint) obj;
			return Objects.equals(name, other.name);
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		return "MethodPrioritizationHint [" + name + "]";
	}

}
