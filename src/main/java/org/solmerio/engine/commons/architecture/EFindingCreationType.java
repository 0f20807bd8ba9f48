package org.solmerio.engine.commons.architecture;

/** Which findings an architecture assessment creates. */
public enum EFindingCreationType {

	/** No findings. */
	NONE,

	/** Findings for violations and for orphans (code not covered by the architecture). */
	VIOLATIONS_ORPHANS;
}
