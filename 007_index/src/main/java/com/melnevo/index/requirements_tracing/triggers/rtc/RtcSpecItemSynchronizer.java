package com.melnevo.index.requirements_tracing.triggers.rtc;

import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;
import com.melnevo.index.issues.rtc.RtcIssueSynchronizer;
import com.melnevo.index.issues.rtc.RtcSynchronizerBase;
import com.melnevo.index.issues.rtc.WorkItem;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.requirements_tracing.tools.rtc.model.ERtcWorkItemLinkRole;
import com.melnevo.index.requirements_tracing.tools.util.WorkItemUtils;
import com.melnevo.index.requirements_tracing.model.SpecItem;
import org.solmerio.engine.index.shared.MelnevoIssue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.trigger.EAnalysisStepParameter;
import org.solmerio.engine.index.issue.IIssueHistoryIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Retrieves the current state of all Rational Team Concert (RTC) {@link WorkItem work items} and converts them into
 * {@link SpecItem spec items}. All updates are passed to a result builder.
 */
@AnalysisStep(hints = EAnalysisStepParameter.IGNORE_FOR_ROLLBACK)
public class RtcSpecItemSynchronizer extends RtcSynchronizerBase<SpecItem> {

	/**
	 *{@link AnalysisStep} parameter name for {@link #additionalWorkItemLinks}.
	 */
	public static final String WORK_ITEM_LINKS_PARAMETER = "work-item-links";

	/** Allows to configure which work item link roles to import in addition to the parent link. */
	@StepParameter(value = WORK_ITEM_LINKS_PARAMETER, optional = true)
	private List<String> additionalWorkItemLinks = new ArrayList<>();

	/**
	 * Specifies which RTC item types to retrieve. Contains <item type ids, item type names> to define the names of the
	 * abbreviated work items displayed later.
	 */
	@StepParameter(value = "item-type", optional = true)
	private final PairList<String, String> itemTypes = new PairList<>();

	/** The work item history index collecting historic updates and deletes. */
	@IndexAccess(
			EIndexAccessMode.READ_WRITE)
	protected SpecItemHistoryIndex specItemHistoryIndex;

	/** The previous revision of the spec items index. */
	@IndexAccess(value = EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY, indexName = "spec-items")
	private SpecItemIndex previousSpecItemIndex;

	@Override
	protected IIssueHistoryIndex<SpecItem> getIssueHistoryIndex() {
		return specItemHistoryIndex;
	}

	@Override
	protected IssueIndexBase<SpecItem> getWorkItemIndex() {
		return previousSpecItemIndex;
	}

	/**
	 * Maps each RTC-internal ID to the visible ID. Filled in {@link #retrieveUpdatedItems(long)} when
	 * {@link #additionalWorkItemLinks} is non-empty.
	 */
	private Map<String, String> rtcInternalToVisibleId = Collections.emptyMap();

	/**
	 * Retrieves all {@link WorkItem work items} modified since the last scan and returns them as spec items in the
	 * update result.
	 */
	@Override
	protected WorkItemUpdateResult<SpecItem> retrieveUpdatedItems(long lastScanTimestamp)
			throws BugTrackerException, StorageException {
		// Readable link role names from the configuration are translated to RTC link type ids
		// before fetching.
		List<String> workItemLinkTypes = CollectionUtils.map(additionalWorkItemLinks,
				ERtcWorkItemLinkRole::getTypeForReadableLinkRole);
		// Only work items modified after lastScanTimestamp and of the types from getItemTypes()
		// are fetched.
		List<WorkItem> workItems = api.fetchModifiedWorkItems(new ArrayList<>(projects), lastScanTimestamp,
				customFields, getItemTypes(), additionalFieldFilter, workItemLinkTypes);
		if (!additionalWorkItemLinks.isEmpty()) {
			// Collectors.toMap throws IllegalStateException if two fetched items share an item id.
			// The map covers only items returned by this fetch, so links to items not modified
			// since the last scan have no entry here. Without extra link roles, the map keeps its
			// previous value, which is empty on the first run.
			rtcInternalToVisibleId = workItems.stream().collect(Collectors.toMap(WorkItem::getItemId, WorkItem::getId));
		}
		// createIssue reads rtcInternalToVisibleId, so the map is filled before the work items are
		// converted.
		List<SpecItem> issues = retrieveIssueHistory(workItems, lastScanTimestamp, workItemLinkTypes);
		return resultBuilder().addItems(issues).build();
	}

	/** Creates a {@link SpecItem} based on the passed {@link WorkItem}. */
	@Override
	protected SpecItem createIssue(WorkItem workItem, String connectorId, long overrideModificationTimestamp) {
		MelnevoIssue melnevoIssue = RtcIssueSynchronizer.createMelnevoIssue(workItem, connectorId,
				overrideModificationTimestamp);

		Map<String, List<String>> linkRolesAndLinkedSpecItems = RtcWorkItemLinkHelper.extractLinkRoles(workItem,
				rtcInternalToVisibleId);

		// NOTE: the two lists have the same size and are a mapping from index to value
		PairList<String, List<String>> linkRolesAndLinkedSpecItemsAsPairList = PairList.fromMap(
				linkRolesAndLinkedSpecItems);
		List<String> linkRoles = linkRolesAndLinkedSpecItemsAsPairList.getFirstList();
		List<List<String>> linkedSpecItems = linkRolesAndLinkedSpecItemsAsPairList.getSecondList();
		String type = melnevoIssue.getAdditionalFieldValue("Type");
		// Without a "Type" field the item is kept, but with no type and no abbreviation.
		if (type == null) {
			return new SpecItem(melnevoIssue, Collections.emptyList(), Collections.emptyList(), linkRoles,
					linkedSpecItems, null, null);
		}
		// The configured itemTypes entry for this type wins. Only unconfigured types get a
		// generated abbreviation. The map is rebuilt for every item.
		String typeAbbreviation = itemTypes.toMap().get(type);
		if (typeAbbreviation == null) {
			typeAbbreviation = WorkItemUtils.generateWorkItemNameAbbreviation(type);
		}

		return new SpecItem(melnevoIssue, Collections.emptyList(), Collections.emptyList(), linkRoles,
				linkedSpecItems, type, typeAbbreviation);
	}

	/** Returns the ids of all RTC item types to import. */
	@Override
	protected Set<String> getItemTypes() {
		// A fresh set is returned, so duplicate configured type ids collapse and callers cannot
		// change itemTypes through it.
		return new HashSet<>(itemTypes.getFirstList());
	}
}
