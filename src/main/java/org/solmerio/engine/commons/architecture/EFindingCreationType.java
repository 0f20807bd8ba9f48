package org.solmerio.engine.commons.architecture;

/** Which findings an architecture assessment creates. */
public enum EFindingCreationType {

	/** No findings. */
	NONE("None"),

	/** Findings for violations and for orphans (code not covered by the architecture). */
	VIOLATIONS_ORPHANS("Violations and orphans");

	/** The name shown to users. */
	private final String readableName;

	/** Constructor. */
	private EFindingCreationType(String readableName) {
		this.readableName = readableName;
	}

	/** Returns the name shown to users. */
	public String getReadableName() {
		return readableName;
	}
}
