package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.requirements_tracing.model.SpecItem;
import com.polarion.ws.TrackerWebService_types.WorkItem;

/**
 * Polarion queries updates at day granularity, so a query returns work items that were already imported. This drops
 * the work items whose update is not newer than the spec item stored for them.
 */
public class PolarionLatestUpdateCacheSupport {

	/** The index holding the spec items of the latest import. */
	private final SpecItemIndex specItemIndex;

	/** Constructor. */
	public PolarionLatestUpdateCacheSupport(SpecItemIndex specItemIndex) {
		this.specItemIndex = specItemIndex;
	}

	/** Returns the given work items that are unknown or were updated after the stored spec item. */
	public List<WorkItem> determineWorkItemsUpdatedAfterLatestPolling(List<WorkItem> workItems)
			throws StorageException {
		List<String> ids = workItems.stream().map(WorkItem::getId).collect(Collectors.toList());
		List<SpecItem> storedItems = specItemIndex.getValues(ids);
		List<WorkItem> updatedItems = new ArrayList<>();
		for (int i = 0; i < workItems.size(); i++) {
			WorkItem workItem = workItems.get(i);
			SpecItem storedItem = storedItems.get(i);
			if (storedItem == null || workItem.getUpdated() == null
					|| workItem.getUpdated().getTimeInMillis() > storedItem.getUpdated()) {
				updatedItems.add(workItem);
			}
		}
		return updatedItems;
	}
}
