package com.melnevo.index.requirements_tracing.merge_request;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The spec items that a merge request impacts: the changed references from code to spec items and the spec items
 * impacted through the spec item mappings of architecture components.
 */
public class ImpactedSpecItemsDelta implements Serializable {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The references from code to spec items that the merge request adds or removes. */
	private final List<SpecItemReferenceDiff> referenceDiffs;

	/** The spec items impacted through architecture components. */
	private final List<ArchitectureComponentSpecItemDelta> architectureImpactedItems;

	/** Constructor. */
	public ImpactedSpecItemsDelta(List<SpecItemReferenceDiff> referenceDiffs,
			List<ArchitectureComponentSpecItemDelta> architectureImpactedItems) {
		this.referenceDiffs = new ArrayList<>(referenceDiffs);
		this.architectureImpactedItems = new ArrayList<>(architectureImpactedItems);
	}

	/** Returns the references from code to spec items that the merge request adds or removes. */
	public List<SpecItemReferenceDiff> getReferenceDiffs() {
		return referenceDiffs;
	}
}
