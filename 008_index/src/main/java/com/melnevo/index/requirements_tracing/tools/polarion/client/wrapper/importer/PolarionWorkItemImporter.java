package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.importer;

import com.google.common.collect.Sets;
import com.polarion.ws.TrackerWebService_types.Module;
import com.polarion.ws.TrackerWebService_types.WorkItem;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemLatestRevisionCacheIndex;
import com.melnevo.index.requirements_tracing.model.SpecItem;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionClientException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.PolarionQueryBuilder;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.PolarionServiceClient;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.PolarionWorkItemHistoryProvider;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.cache.PolarionLatestUpdateCacheSupport;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.util.PolarionWorkToSpecItemResolvingUtils;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionDocumentLocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateUtils;

/** Wrapper for importing Polarion WorkItems (Requirements or Tasks or other WorkItems). */
public class PolarionWorkItemImporter {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final long INITIAL_TIMESTAMP = -1;

	private final String workItemBaseUrl;
	private final PolarionDocumentLocation polarionDocumentLocation;
	private final PolarionServiceClient polarionClient;
	private final PolarionImportConfiguration configuration;

	public PolarionWorkItemImporter(PolarionImportConfiguration configuration) throws PolarionClientException {
		polarionClient = new PolarionServiceClient(configuration.getExternalCredentials());
		this.polarionDocumentLocation = configuration.getPolarionDocumentLocation();
		this.configuration = configuration;
		// Item links are this base plus the item ID; for project "ABC" the prefix ends in
		// "#/project/ABC/workitem?id=".
		workItemBaseUrl = configuration.getExternalCredentials().uri + "#/project/" + polarionDocumentLocation.getProjectId() + "/workitem?id=";
	}

	/**
	 * Retrieves all updates since the last scan and imports the data into
	 * the Melnevo index for requirements.
	 */
	public void importWorkItems(SpecItemIndex specItemIndex, SpecItemHistoryIndex specItemHistoryIndex,
								SpecItemLatestRevisionCacheIndex specItemLatestRevisionCacheIndex)
			throws PolarionServerException, StorageException {
		// Login happens outside the try, so a failed login never reaches endSession.
		polarionClient.login();

		try {
			Module[] modules = polarionClient.getModules(polarionDocumentLocation.getProjectId(),
					polarionDocumentLocation.getLocation());
			Map<String, String> possibleStatuses = polarionClient
					.getWorkItemStatuses(polarionDocumentLocation.getProjectId());

			// INITIAL_TIMESTAMP means no previous scan, so buildQuery adds no update-time
			// restriction and every matching item is fetched.
			long lastScanTimestamp = specItemIndex.getLastChangeTimestamp().orElse(INITIAL_TIMESTAMP);
			Date currentImportStart = DateUtils.getNow();

			List<WorkItem> filteredUpdatedItems = new PolarionLatestUpdateCacheSupport(specItemIndex).determineWorkItemsUpdatedAfterLatestPolling(retrieveUpdatedWorkItems(modules, lastScanTimestamp));

			PolarionWorkItemHistoryProvider itemHistoryProvider = new PolarionWorkItemHistoryProvider(specItemHistoryIndex, specItemLatestRevisionCacheIndex,
					polarionClient, workItemBaseUrl, configuration);
			// Histories are written from the same filtered items before the spec item index is
			// updated.
			itemHistoryProvider.createOrUpdateWorkItemHistories(filteredUpdatedItems, possibleStatuses);

			List<SpecItem> itemsAtLatestRevision = PolarionWorkToSpecItemResolvingUtils.buildSpecItemsWithLastUpdatedTimestamp(filteredUpdatedItems, possibleStatuses, workItemBaseUrl, configuration, List.of()).extractSecondList();
			List<SpecItem> additionalSpecItems = getAdditionalLinkedSpecItems(specItemIndex, modules, possibleStatuses, itemsAtLatestRevision);
			itemsAtLatestRevision.addAll(additionalSpecItems);

			specItemIndex.storeSpecItems(itemsAtLatestRevision);
			// The stored timestamp is the moment before querying, not the end, so items changed
			// while this import runs are picked up again next time.
			specItemIndex.setLastChangeTimestamp(currentImportStart.getTime());
		} catch (PolarionServerException | StorageException e) {
			LOGGER.error("Failed to retrieve polarion work items", e);
			throw e;
		} finally {
			// The session is ended on every exit path, including unchecked exceptions that the
			// catch does not log.
			polarionClient.endSession();
		}
	}

	/**
	 * Retrieve all linked spec items that were updated but not within the scanned
	 * time window. So they need to be explicitly retrieved via ID from Polarion.
	 * Example: An epic background story lists which work items belong to it.
	 * If one work item is updated, it won't be fetched normally. But the epic
	 * needs to have the link updated. So instead we fetch linked items explicitly.
	 */
	private List<SpecItem> getAdditionalLinkedSpecItems(SpecItemIndex specItemIndex,
														Module[] modules, Map<String, String> possibleStatuses,
														List<SpecItem> itemsAtLatestRevision) throws StorageException, PolarionServerException {
		Set<String> additionalWorkItemsToUpdate = getLinkedWorkItemsToUpdate(specItemIndex, itemsAtLatestRevision);
		List<WorkItem> additionalWorkItems = retrieveWorkItemsById(modules, additionalWorkItemsToUpdate);
		return PolarionWorkToSpecItemResolvingUtils.buildSpecItemsWithLastUpdatedTimestamp(additionalWorkItems, possibleStatuses, workItemBaseUrl, configuration, List.of())
				.extractSecondList();
	}

	private static Set<String> getLinkedWorkItemsToUpdate(SpecItemIndex specItemIndex, List<SpecItem> itemsAtLatestRevision) throws StorageException {
		List<String> itemsAtLatestRevisionIds = itemsAtLatestRevision.stream().map(MelnevoIssue::getId).collect(Collectors.toList());
		// PairList.zip pairs by position, so getValues must return one entry per requested ID in
		// the same order; a missing entry counts as an item not yet in the index.
		List<SpecItem> currentItems = specItemIndex.getValues(itemsAtLatestRevisionIds);

		Set<String> additionalWorkItemsToUpdate = getWorkItemIdsWithUpdatedLinks(PairList.zip(currentItems,
				itemsAtLatestRevision));
		// IDs already imported in this run are not fetched a second time.
		itemsAtLatestRevisionIds.forEach(additionalWorkItemsToUpdate::remove);
		return additionalWorkItemsToUpdate;
	}
	/**
	 * Returns the IDs of linked items that were added or removed between the old and new value(s).
	 * Links means linked spec item of any link role.
	 * @param oldNewValues Pair<old value, new value> list to compare. Either value may be null
	 *                     if the item does not exist on that side.
	 */
	private static Set<String> getWorkItemIdsWithUpdatedLinks(PairList<SpecItem, SpecItem> oldNewValues) {
		Set<String> linkedItemIdsDelta = new HashSet<>();
		for (Pair<SpecItem, SpecItem> oldNewValue : oldNewValues) {
			SpecItem oldItem = oldNewValue.getFirst();
			SpecItem newItem = oldNewValue.getSecond();

			// Two special cases for the nulls where one item does not exist in one of the two arrays.
			if (oldItem == null) {
				// A new item has no old links to compare, so every link it has counts as changed.
				extractLinkedItemIds(newItem.getLinkedSpecItems().stream()).forEach(linkedItemIdsDelta::add);
				continue;
			} else if (newItem == null) {
				extractLinkedItemIds(oldItem.getLinkedSpecItems().stream()).forEach(linkedItemIdsDelta::add);
				continue;
			}

			// The union of roles makes sure a role present on only one side is still compared.
			Set<String> linkRoles = Stream.of(oldItem, newItem)
					.map(SpecItem::getLinkRoles).flatMap(Collection::stream)
					.collect(Collectors.toSet());
			for (String linkRole : linkRoles) {
				Set<String> oldLinkedItems = extractLinkedItemIds(Stream.of(oldItem.getLinkedSpecItems(linkRole)))
						.collect(Collectors.toSet());
				Set<String> newLinkedItems = extractLinkedItemIds(Stream.of(newItem.getLinkedSpecItems(linkRole)))
						.collect(Collectors.toSet());
				// NOTE: Symmetric difference makes sure we don't miss spec items for which links were removed
				Sets.symmetricDifference(oldLinkedItems, newLinkedItems).copyInto(linkedItemIdsDelta);
			}
		}
		return linkedItemIdsDelta;
	}

	/**
	 * Example: " A-1, ,A-2" yields "A-1" and "A-2"; null entries and blank parts are dropped.
	 */
	private static Stream<String> extractLinkedItemIds(Stream<String> itemsStream) {
		return itemsStream
				.filter(Objects::nonNull)
				// Split multiple IDs delimited with a comma
				.map(items -> items.split(","))
				.flatMap(Arrays::stream)
				// Remove spaces
				.map(String::trim)
				// Remove empty ids
				.filter(Predicate.not(String::isEmpty));
	}

	/**
	 * Retrieve work items via Polarion Query for incremental analysis
	 */
	private List<WorkItem> retrieveUpdatedWorkItems(Module[] modules, long lastScanTimestamp)
			throws PolarionServerException {
		String query = buildQuery(lastScanTimestamp, modules, null);
		return fetchWorkItems(query);
	}

	/**
	 * Retrieve work items filtered by IDs of items
	 */
	private List<WorkItem> retrieveWorkItemsById(Module[] modules, Set<String> itemIds)
			throws PolarionServerException {
		// An empty ID set returns without a server query.
		if (itemIds.isEmpty()) {
			return Collections.emptyList();
		}

		// No time window here, because linked items may have been last updated before the previous
		// scan.
		String query = buildQuery(INITIAL_TIMESTAMP, modules, itemIds);
		return fetchWorkItems(query);
	}

	/**
	 * Retrieve the work items matching the query, keeping only those of the included types.
	 */
	private List<WorkItem> fetchWorkItems(String query) throws PolarionServerException {
		// An absent server result counts as no items. Items without a type, or whose type ID is
		// not configured, are dropped.
		return Arrays.stream(polarionClient.queryWorkItems(query, configuration.getAllFieldIdsToBeFetched())
						.orElse(new WorkItem[0]))
				.filter(workItem -> workItem.getType() != null && configuration.getIncludedWorkItemTypeIdToName()
						.containsKey(workItem.getType().getId()))
				.collect(Collectors.toList());
	}

	private String buildQuery(long lastScanTimestamp, Module[] modules, @Nullable Set<String> workItemIds) {
		List<Module> matchingModules = new ArrayList<>();
		// Duplicate regexes are collapsed, but a module matching several regexes is added once per
		// regex; the set in the grouping below removes those repeats.
		for (String documentNameRegex : Sets.newHashSet(polarionDocumentLocation.getDocumentNameRegexps())) {
			// matches() needs the whole module ID to match, ignoring case.
			Pattern documentNamePattern = Pattern.compile(documentNameRegex, Pattern.CASE_INSENSITIVE);
			matchingModules.addAll(
					Arrays.stream(modules).filter(module -> documentNamePattern.matcher(module.getId()).matches())
							.collect(Collectors.toList()));
		}

		// Module IDs are grouped by their module folder, as PolarionQueryBuilder.withModuleIds
		// expects.
		Map<String, Set<String>> moduleIdsPerSpace =
				matchingModules.stream()
						.collect(Collectors.groupingBy(Module::getModuleFolder,
								Collectors.mapping(Module::getId, Collectors.toSet())));

		PolarionQueryBuilder queryBuilder = new PolarionQueryBuilder().withModuleIds(moduleIdsPerSpace);
		if (lastScanTimestamp != INITIAL_TIMESTAMP) { // only restrict to recent updates if a previous scan exists
			queryBuilder.and().updatedAfter(lastScanTimestamp);
		}

		if (workItemIds != null) {
			queryBuilder.and().withWorkItemIds(workItemIds);
		}
		return queryBuilder.build();
	}
}
