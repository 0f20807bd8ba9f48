package com.melnevo.index.issues.rtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.MelnevoIssue;

/** Converts Rational Team Concert (RTC) work items to issues. */
public class RtcIssueSynchronizer {

	/** The name of the additional field holding the name of the work item type. */
	public static final String TYPE_FIELD = "Type";

	/**
	 * Creates the issue of the work item with the given modification time. The type and the imported custom attributes
	 * become additional fields. The connector ID is not part of the issue.
	 */
	public static MelnevoIssue createMelnevoIssue(WorkItem workItem, String connectorId,
			long overrideModificationTimestamp) {
		List<String> names = new ArrayList<>();
		List<String> values = new ArrayList<>();
		if (workItem.getTypeName() != null) {
			names.add(TYPE_FIELD);
			values.add(workItem.getTypeName());
		}
		for (Map.Entry<String, String> attribute : workItem.getCustomAttributes().entrySet()) {
			names.add(attribute.getKey());
			values.add(attribute.getValue());
		}
		return new MelnevoIssue(workItem.getId(), workItem.getSummary(), workItem.getOwner(), workItem.getCreator(),
				workItem.getDescription(), workItem.getCreated(), overrideModificationTimestamp, workItem.getState(),
				workItem.isResolved(), workItem.getUrl(), names, values, workItem.getParentId());
	}
}
