package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

import com.fasterxml.jackson.annotation.JsonProperty;

/** The number of findings of one finding group in a findings summary, with the numbers per finding type. */
@ExportToJavaScript
public class FindingsSummaryGroupInfo implements Serializable {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** The group name. */
	@JsonProperty("group")
	private final String group;

	/** The number of findings. */
	@JsonProperty("count")
	private final int count;

	/** The number of red findings. */
	@JsonProperty("countRed")
	private final int countRed;

	/** The infos per finding type. */
	@JsonProperty("typeIdInfos")
	private final List<FindingsSummaryTypeIdInfo> typeIdInfos = new ArrayList<>();

	/** Creates the info. */
	public FindingsSummaryGroupInfo(String group, int count, int countRed) {
		this.group = group;
		this.count = count;
		this.countRed = countRed;
	}

	/** Returns the group name. */
	public String getGroup() {
		return group;
	}

	/** Returns the number of findings. */
	public int getCount() {
		return count;
	}

	/** Returns the number of red findings. */
	public int getCountRed() {
		return countRed;
	}

	/** Adds the info of a finding type. */
	public void addTypeIdInfo(FindingsSummaryTypeIdInfo typeIdInfo) {
		typeIdInfos.add(typeIdInfo);
	}

	/** Returns the infos per finding type. */
	public List<FindingsSummaryTypeIdInfo> getTypeIdInfos() {
		return typeIdInfos;
	}
}
