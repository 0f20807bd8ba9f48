package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.index.issues.model.ExternalToolIssueCustomField;
import com.melnevo.index.requirements_tracing.model.SpecItem;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.importer.PolarionImportConfiguration;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemLinkRole;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemType;
import com.polarion.ws.TrackerWebService_types.Custom;
import com.polarion.ws.TrackerWebService_types.LinkedWorkItem;
import com.polarion.ws.TrackerWebService_types.WorkItem;

/** Converts Polarion work items to {@link SpecItem}s. */
public class PolarionWorkToSpecItemResolvingUtils {

	/** Marks the start of the work item id in a work item URI, e.g. <code>...${WorkItem}PRJ-12</code>. */
	private static final String WORK_ITEM_URI_ID_MARKER = "}";

	/**
	 * Converts the given work items to spec items, each paired with the time of its last update (ms).
	 *
	 * @param workItems
	 *            the work items to convert.
	 * @param possibleStatuses
	 *            the names of the statuses by their id.
	 * @param workItemBaseUrl
	 *            the URL that, followed by a work item id, links to the work item.
	 * @param configuration
	 *            which types, custom fields and link roles are imported.
	 * @param ignoredWorkItemIds
	 *            ids of work items not to convert.
	 */
	public static PairList<Long, SpecItem> buildSpecItemsWithLastUpdatedTimestamp(List<WorkItem> workItems,
			Map<String, String> possibleStatuses, String workItemBaseUrl, PolarionImportConfiguration configuration,
			Collection<String> ignoredWorkItemIds) {
		PairList<Long, SpecItem> result = new PairList<>();
		for (WorkItem workItem : workItems) {
			if (ignoredWorkItemIds.contains(workItem.getId())) {
				continue;
			}
			SpecItem specItem = buildSpecItem(workItem, possibleStatuses, workItemBaseUrl, configuration);
			result.add(specItem.getUpdated(), specItem);
		}
		return result;
	}

	/** Converts the given work item to a spec item. */
	private static SpecItem buildSpecItem(WorkItem workItem, Map<String, String> possibleStatuses,
			String workItemBaseUrl, PolarionImportConfiguration configuration) {
		String typeId = null;
		if (workItem.getType() != null) {
			typeId = workItem.getType().getId();
		}
		String status = "";
		if (workItem.getStatus() != null) {
			status = possibleStatuses.getOrDefault(workItem.getStatus().getId(), workItem.getStatus().getId());
		}

		List<String> fieldNames = new ArrayList<>();
		List<String> fieldValues = new ArrayList<>();
		for (Custom custom : nullToEmpty(workItem.getCustomFields())) {
			ExternalToolIssueCustomField field = configuration.getIncludedCustomField(typeId, custom.getKey());
			if (field != null && custom.getValue() != null) {
				fieldNames.add(field.getName());
				fieldValues.add(String.valueOf(custom.getValue()));
			}
		}

		MelnevoIssue issue = new MelnevoIssue(workItem.getId(), workItem.getTitle(), null, workItem.getAuthor(),
				workItem.getDescription(), toMillis(workItem.getCreated()), toMillis(workItem.getUpdated()), status,
				workItem.getResolution() != null, workItemBaseUrl + workItem.getId(), fieldNames, fieldValues, null);

		Map<String, List<String>> linkedItemsByRole = new LinkedHashMap<>();
		for (LinkedWorkItem link : nullToEmpty(workItem.getLinkedWorkItems())) {
			if (link.getRole() == null || link.getWorkItemURI() == null) {
				continue;
			}
			PolarionWorkItemLinkRole role = configuration.getIncludedWorkItemLinkRole(link.getRole().getId());
			if (role != null) {
				linkedItemsByRole.computeIfAbsent(role.getName(), name -> new ArrayList<>())
						.add(extractWorkItemId(link.getWorkItemURI()));
			}
		}

		String typeName = null;
		String typeAbbreviation = null;
		PolarionWorkItemType type = configuration.getIncludedWorkItemType(typeId);
		if (type != null) {
			typeName = type.getName();
			typeAbbreviation = type.getAbbreviation();
		}
		return new SpecItem(issue, Collections.emptyList(), Collections.emptyList(),
				new ArrayList<>(linkedItemsByRole.keySet()), new ArrayList<>(linkedItemsByRole.values()), typeName,
				typeAbbreviation);
	}

	/** Returns the work item id at the end of the given work item URI. */
	private static String extractWorkItemId(String workItemUri) {
		return workItemUri.substring(workItemUri.lastIndexOf(WORK_ITEM_URI_ID_MARKER) + 1);
	}

	/** Returns the time in ms, or 0 for null. */
	private static long toMillis(Calendar calendar) {
		if (calendar == null) {
			return 0;
		}
		return calendar.getTimeInMillis();
	}

	/** Returns the given array as a list, an empty one for null. */
	private static <T> List<T> nullToEmpty(T[] array) {
		if (array == null) {
			return Collections.emptyList();
		}
		return List.of(array);
	}
}
