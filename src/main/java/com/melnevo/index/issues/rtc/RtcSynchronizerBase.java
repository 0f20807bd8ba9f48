package com.melnevo.index.issues.rtc;

import com.melnevo.index.issues.IssueTrackerSynchronizerBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.shared.MelnevoIssue;

/**
 * Base class of the steps that import the work items of Rational Team Concert (RTC) projects: the work items of the
 * configured types modified since the last scan are read through the {@link RtcApi} and converted to the imported
 * items, each at the time of its last modification.
 */
public abstract class RtcSynchronizerBase<T extends MelnevoIssue> extends IssueTrackerSynchronizerBase<T> {

	/** A condition (in the query syntax of the reportable REST interface) work items must meet in addition. */
	@StepParameter(value = "additional-field-filter", optional = true)
	protected String additionalFieldFilter = "";

	/** The interface of the RTC server; set by {@link #init()}. */
	protected RtcApi api;

	/** {@inheritDoc} */
	@Override
	protected void init() {
		api = new RtcApi(url, userName, password);
	}

	/** Converts the work items to imported items, each at the time of its last modification. */
	protected List<T> retrieveIssueHistory(List<WorkItem> workItems, long lastScanTimestamp, List<String> linkTypes) {
		List<T> issues = new ArrayList<>();
		for (WorkItem workItem : workItems) {
			issues.add(createIssue(workItem, connectorId, workItem.getModified()));
		}
		return issues;
	}

	/** Creates the imported item of the work item, with the given modification time. */
	protected abstract T createIssue(WorkItem workItem, String connectorId, long overrideModificationTimestamp);

	/** Returns the IDs of the work item types to import; all types if empty. */
	protected abstract Set<String> getItemTypes();
}
