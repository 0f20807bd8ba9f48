package org.solmerio.engine.architecture.scope;

/** A constraint between the components whose names match a source and a target pattern. */
public class Constraint {

	/** Pattern of the source component names. */
	private final String sourcePattern;

	/** Pattern of the target component names. */
	private final String targetPattern;

	/** Constructor. */
	public Constraint(String sourcePattern, String targetPattern) {
		this.sourcePattern = sourcePattern;
		this.targetPattern = targetPattern;
	}

	/** Returns the pattern of the source component names. */
	public String getSourcePattern() {
		return sourcePattern;
	}

	/** Returns the pattern of the target component names. */
	public String getTargetPattern() {
		return targetPattern;
	}
}
