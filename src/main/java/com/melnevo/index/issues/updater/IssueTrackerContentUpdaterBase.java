package com.melnevo.index.issues.updater;

import com.melnevo.index.requirements_tracing.index.TempWorkItemIndex.WorkItemChange;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.MelnevoIssue;

/** Base class of the steps that apply the work item changes of an issue tracker to the work item index. */
public abstract class IssueTrackerContentUpdaterBase {

	/**
	 * The changes of a commit, split into the updated items and the ids of the deleted ones, each in the order of the
	 * changes.
	 */
	public record GroupedWorkItemChanges<T extends MelnevoIssue>(List<T> updatedItems, List<String> deletedItemIds) {
	}

	/** Splits the changes into updated items and ids of deleted items. */
	@SuppressWarnings("unchecked")
	public static <T extends MelnevoIssue> GroupedWorkItemChanges<T> groupChangesIntoUpdatesAndDeletions(
			List<WorkItemChange> changes) {
		List<T> updatedItems = new ArrayList<>();
		List<String> deletedItemIds = new ArrayList<>();
		for (WorkItemChange change : changes) {
			if (change.getChangeType() == WorkItemChange.EType.UPDATE) {
				updatedItems.add((T) change.getUpdatedItem());
			} else {
				deletedItemIds.add(change.getWorkItemId());
			}
		}
		return new GroupedWorkItemChanges<>(updatedItems, deletedItemIds);
	}
}
