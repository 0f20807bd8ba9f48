package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

import com.fasterxml.jackson.annotation.JsonProperty;

/** The findings of one finding category in a findings summary, by group. */
@ExportToJavaScript
public class FindingsSummaryCategoryInfo implements Serializable {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** The category name. */
	@JsonProperty("categoryName")
	private final String categoryName;

	/** The infos per group. */
	@JsonProperty("groupInfos")
	private final List<FindingsSummaryGroupInfo> groupInfos = new ArrayList<>();

	/** Creates the info. */
	public FindingsSummaryCategoryInfo(String categoryName) {
		this.categoryName = categoryName;
	}

	/** Returns the category name. */
	public String getCategoryName() {
		return categoryName;
	}

	/** Adds the info of a group. */
	public void addGroupInfo(FindingsSummaryGroupInfo groupInfo) {
		groupInfos.add(groupInfo);
	}

	/** Returns the infos per group. */
	public List<FindingsSummaryGroupInfo> getGroupInfos() {
		return groupInfos;
	}
}
