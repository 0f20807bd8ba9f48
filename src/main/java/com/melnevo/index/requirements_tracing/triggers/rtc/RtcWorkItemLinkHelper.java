package com.melnevo.index.requirements_tracing.triggers.rtc;

import com.melnevo.index.issues.rtc.WorkItem;
import com.melnevo.index.requirements_tracing.tools.rtc.model.ERtcWorkItemLinkRole;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Reads the links of Rational Team Concert (RTC) work items as linked spec items by link role. */
public class RtcWorkItemLinkHelper {

	/** The readable role of the parent link. */
	private static final String PARENT_ROLE = "Parent";

	/**
	 * Returns the visible IDs of the linked work items by readable link role: the parent, and the linked work items
	 * whose internal IDs the map resolves (others are left out).
	 */
	public static Map<String, List<String>> extractLinkRoles(WorkItem workItem,
			Map<String, String> rtcInternalToVisibleId) {
		Map<String, List<String>> linkedItems = new LinkedHashMap<>();
		if (workItem.getParentId() != null) {
			linkedItems.put(PARENT_ROLE, List.of(workItem.getParentId()));
		}
		for (String linkType : workItem.getLinkTypes()) {
			List<String> visibleIds = new ArrayList<>();
			for (String itemId : workItem.getLinkedItemIds(linkType)) {
				if (rtcInternalToVisibleId.containsKey(itemId)) {
					visibleIds.add(rtcInternalToVisibleId.get(itemId));
				}
			}
			if (!visibleIds.isEmpty()) {
				linkedItems.put(ERtcWorkItemLinkRole.getReadableLinkRoleForType(linkType), visibleIds);
			}
		}
		return linkedItems;
	}
}
