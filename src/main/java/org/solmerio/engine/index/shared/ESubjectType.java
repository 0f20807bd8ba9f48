package org.solmerio.engine.index.shared;

/** The types of subjects that roles can be assigned to. */
public enum ESubjectType {

	/** A single user. */
	USER("user"),

	/** A group of users. */
	GROUP("group");

	/** The name of the type as used in services. */
	public final String readableName;

	/** Constructor. */
	ESubjectType(String readableName) {
		this.readableName = readableName;
	}
}
