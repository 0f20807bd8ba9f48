package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

import com.fasterxml.jackson.annotation.JsonProperty;

/** The findings added, changed (in changed code) and removed between two commits. */
@ExportToJavaScript
public class FindingDelta implements Serializable {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** The added findings. */
	@JsonProperty("addedFindings")
	private final List<TrackedFinding> addedFindings;

	/** The findings in changed code. */
	@JsonProperty("findingsInChangedCode")
	private final List<TrackedFinding> findingsInChangedCode;

	/** The removed findings. */
	@JsonProperty("removedFindings")
	private final List<TrackedFinding> removedFindings;

	/** Creates the delta. */
	public FindingDelta(Collection<TrackedFinding> addedFindings, Collection<TrackedFinding> findingsInChangedCode,
			Collection<TrackedFinding> removedFindings) {
		this.addedFindings = new ArrayList<>(addedFindings);
		this.findingsInChangedCode = new ArrayList<>(findingsInChangedCode);
		this.removedFindings = new ArrayList<>(removedFindings);
	}

	/** Returns the added findings. */
	public List<TrackedFinding> getAddedFindings() {
		return addedFindings;
	}

	/** Returns the findings in changed code. */
	public List<TrackedFinding> getFindingsInChangedCode() {
		return findingsInChangedCode;
	}

	/** Returns the removed findings. */
	public List<TrackedFinding> getRemovedFindings() {
		return removedFindings;
	}
}
