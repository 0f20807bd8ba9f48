package org.solmerio.engine.commons.findings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * One statement on the path that leads to a finding (e.g. from the source to the sink of tainted
 * data). Its predecessors are given as indices into the finding's statement path.
 */
@ExportToJavaScript
public class StatementPathElement implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** The location of the statement. */
	@JsonProperty("location")
	private ElementLocation location;

	/** What happens at the statement. */
	@JsonProperty("description")
	private final String description;

	/** The indices of the preceding elements in the statement path. */
	@JsonProperty("predecessorPathElements")
	private final List<Integer> predecessorPathElements;

	/** Constructor. */
	@JsonCreator
	public StatementPathElement(@JsonProperty("location") ElementLocation location,
			@JsonProperty("description") String description,
			@JsonProperty("predecessorPathElements") Collection<Integer> predecessorPathElements) {
		this.location = location;
		this.description = description;
		this.predecessorPathElements = new ArrayList<>(predecessorPathElements);
	}

	/** Returns the location of the statement. */
	public ElementLocation getLocation() {
		return location;
	}

	/** Sets the location of the statement. */
	public void setLocation(ElementLocation location) {
		this.location = location;
	}

	/** Returns what happens at the statement. */
	public String getDescription() {
		return description;
	}

	/** Returns the indices of the preceding elements in the statement path. */
	public List<Integer> getPredecessorPathElements() {
		return predecessorPathElements;
	}
}
