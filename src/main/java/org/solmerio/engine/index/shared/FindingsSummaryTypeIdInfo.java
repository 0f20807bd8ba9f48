package org.solmerio.engine.index.shared;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

import com.fasterxml.jackson.annotation.JsonProperty;

/** The number of findings of one finding type in a findings summary. */
@ExportToJavaScript
public class FindingsSummaryTypeIdInfo implements Serializable {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** The finding type id. */
	@JsonProperty("typeId")
	private final String typeId;

	/** The number of findings. */
	@JsonProperty("count")
	private final int count;

	/** The number of red findings. */
	@JsonProperty("countRed")
	private final int countRed;

	/** Creates the info. */
	public FindingsSummaryTypeIdInfo(String typeId, int count, int countRed) {
		this.typeId = typeId;
		this.count = count;
		this.countRed = countRed;
	}

	/** Returns the finding type id. */
	public String getTypeId() {
		return typeId;
	}

	/** Returns the number of findings. */
	public int getCount() {
		return count;
	}

	/** Returns the number of red findings. */
	public int getCountRed() {
		return countRed;
	}
}
