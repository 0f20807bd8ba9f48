package com.melnevo.index.requirements_tracing.merge_request;

import java.io.Serializable;

/**
 * A spec item that the spec item mapping of an architecture component maps to at only one of the two versions of a
 * merge request (the source branch head or the merge base).
 */
public class ArchitectureComponentSpecItemDelta implements Serializable {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The name of the architecture component. */
	private final String componentName;

	/** The id of the spec item. */
	private final String specItemId;

	/** Whether the mapping holds the spec item only at the source head (ADDED) or only at the merge base (REMOVED). */
	private final SpecItemReferenceDiff.ESpecItemCodeReferenceChangeType changeType;

	/** Constructor. */
	public ArchitectureComponentSpecItemDelta(String componentName, String specItemId,
			SpecItemReferenceDiff.ESpecItemCodeReferenceChangeType changeType) {
		this.componentName = componentName;
		this.specItemId = specItemId;
		this.changeType = changeType;
	}
}
