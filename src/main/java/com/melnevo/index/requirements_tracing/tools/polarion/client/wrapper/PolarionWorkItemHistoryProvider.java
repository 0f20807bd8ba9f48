package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemLatestRevisionCacheIndex;
import com.melnevo.index.requirements_tracing.model.SpecItem;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.importer.PolarionImportConfiguration;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.util.PolarionWorkToSpecItemResolvingUtils;
import com.polarion.ws.TrackerWebService_types.WorkItem;

/**
 * Adds the fetched revisions of work items to the spec item history: each revision is stored at the time of its
 * update, unless the history already holds that revision or a later one.
 */
public class PolarionWorkItemHistoryProvider {

	/** The history of the spec items. */
	private final SpecItemHistoryIndex specItemHistoryIndex;

	/** The update time of the latest revision in the history, per spec item id. */
	private final SpecItemLatestRevisionCacheIndex latestRevisionCacheIndex;

	/** The URL that, followed by a work item id, links to the work item. */
	private final String workItemBaseUrl;

	/** Which types, custom fields and link roles are imported. */
	private final PolarionImportConfiguration configuration;

	/**
	 * Constructor.
	 *
	 * @param polarionClient
	 *            the client the work items were fetched with; the history is built from the fetched revisions, so
	 *            no further requests are made.
	 */
	public PolarionWorkItemHistoryProvider(SpecItemHistoryIndex specItemHistoryIndex,
			SpecItemLatestRevisionCacheIndex latestRevisionCacheIndex, PolarionServiceClient polarionClient,
			String workItemBaseUrl, PolarionImportConfiguration configuration) {
		this.specItemHistoryIndex = specItemHistoryIndex;
		this.latestRevisionCacheIndex = latestRevisionCacheIndex;
		this.workItemBaseUrl = workItemBaseUrl;
		this.configuration = configuration;
	}

	/** Stores the given work items in the history, skipping revisions that are already stored. */
	public void createOrUpdateWorkItemHistories(List<WorkItem> workItems, Map<String, String> possibleStatuses)
			throws StorageException {
		PairList<Long, SpecItem> timestampedItems = PolarionWorkToSpecItemResolvingUtils
				.buildSpecItemsWithLastUpdatedTimestamp(workItems, possibleStatuses, workItemBaseUrl, configuration,
						Collections.emptyList());
		List<Long> latestStoredRevisions = latestRevisionCacheIndex
				.getValues(timestampedItems.getSecondList().stream().map(SpecItem::getId).toList());

		PairList<Long, SpecItem> newRevisions = new PairList<>();
		PairList<String, Long> newLatestRevisions = new PairList<>();
		for (int i = 0; i < timestampedItems.size(); i++) {
			long timestamp = timestampedItems.getFirst(i);
			SpecItem item = timestampedItems.getSecond(i);
			Long latestStoredRevision = latestStoredRevisions.get(i);
			if (latestStoredRevision != null && latestStoredRevision >= timestamp) {
				continue;
			}
			newRevisions.add(timestamp, item);
			newLatestRevisions.add(item.getId(), timestamp);
		}
		specItemHistoryIndex.store(newRevisions);
		latestRevisionCacheIndex.setValues(newLatestRevisions);
	}
}
