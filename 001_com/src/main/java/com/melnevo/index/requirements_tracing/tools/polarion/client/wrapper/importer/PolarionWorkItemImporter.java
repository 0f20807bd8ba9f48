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
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Retrieves work items for the given project. Creates or updates the work item
 * histories and stores a remapped version of the work items in the index.
 *
 * NOTE Not thread save / parallelized.
 */

public class PolarionWorkItemImporter
{

	/**
	 * Sentinel meaning no previous import. It is compared by value in buildQuery, so a real
	 * timestamp of -1 would also be treated as initial.
	 */
	private static final long INITIAL_TIMESTAMP = -1L;
	private final String workItemBaseUrl;
	private final PolarionDocumentLocation polarionDocumentLocation;
	private final PolarionServiceClient polarionClient;
	private final PolarionImportConfiguration configuration;

	public PolarionWorkItemImporter(PolarionImportConfiguration configuration) throws PolarionClientException {
		this.polarionClient = new PolarionServiceClient(configuration.getExternalCredentials());
		this.polarionDocumentLocation = configuration.getPolarionDocumentLocation();
		this.configuration = configuration;
		// Base link for single work items; the item id is appended after "id=". It uses the
		// project from the document location, not from a separate setting.
		workItemBaseUrl = configuration.getExternalCredentials().uri + "#/project/" + polarionDocumentLocation.getProjectId() + "/workitem?id=";
	}

	/**
	 * Gets all Workitems of the given project with the configured locations. If a
	 * previous import timestamp exists, only workitems updated after it are
	 * fetched, otherwise all workitems are fetched. After fetching, the workitems
	 * are filtered for the included workitem types, their histories are created or
	 * updated and the remapped workitems are sent to the index.
	 *
	 * @throws PolarionServerException
	 */
	// TODO change the index of the last fetched timestamp to a project specific one
	// TODO ensure that workitems should still be retrieved even if the build process ends abnormal
	// TODO determine if structure of project should be checked each time or rarely (e.g. add as configurable import option)
	public void importWorkItems(SpecItemIndex specItemIndex, SpecItemHistoryIndex specItemHistoryIndex, SpecItemLatestRevisionCacheIndex specItemLatestRevisionCacheIndex) throws PolarionServerException, StorageException {
		// Create connection
		polarionClient.login();
		try {
			// Retrieve project structures
			Module[] modules = this.polarionClient.getModules(polarionDocumentLocation.getProjectId(), polarionDocumentLocation.getLocation());
			Map<String, String> possibleStatuses = this.polarionClient.getWorkItemStatuses(polarionDocumentLocation.getProjectId());

			// With no stored timestamp, INITIAL_TIMESTAMP makes buildQuery drop the time bound, so
			// every item of the matching modules is fetched.
			long lastScanTimestamp = specItemIndex.getLastChangeTimestamp().orElse(INITIAL_TIMESTAMP);
			Date currentImportStart = DateUtils.getNow();

			// Actually retrieve and update data
			List<WorkItem> filteredUpdatedItems = new PolarionLatestUpdateCacheSupport(specItemIndex).determineWorkItemsUpdatedAfterLatestPolling(retrieveWorkItemsFromModules(modules, lastScanTimestamp));

			// Build and store SpecItemHistories
			PolarionWorkItemHistoryProvider itemHistoryProvider = new PolarionWorkItemHistoryProvider(specItemHistoryIndex, specItemLatestRevisionCacheIndex, polarionClient, workItemBaseUrl, configuration);
			itemHistoryProvider.createOrUpdateWorkItemHistories(filteredUpdatedItems, possibleStatuses);

			List<SpecItem> itemsAtLatestRevision = PolarionWorkToSpecItemResolvingUtils.buildSpecItemsWithLastUpdatedTimestamp(filteredUpdatedItems, possibleStatuses, workItemBaseUrl, configuration, List.of()).extractSecondList();
			specItemIndex.storeSpecItems(itemsAtLatestRevision);
			// set last-change-timestamp to the time at the start of this import polling
			specItemIndex.setLastChangeTimestamp(currentImportStart.getTime());
		} finally {
			// The session is ended even when fetching or storing fails.
			polarionClient.endSession();
		}
	}

	/**
	 * Retrieves workitems that match the given configuration and are within the
	 * given modules. Also filters out workitems of non included workitem types.
	 */
	private List<WorkItem> retrieveWorkItemsFromModules(Module[] modules, long lastScanTimestamp) throws PolarionServerException {
		// TODO please ensure that we can easily unit test the modules being used. I believe that conceptually, the spec items index
		//  should track the modules that were used to build it. This would mean that we need to store the modules. Also, I believe that
		//  all API calls to the client and the server should be run through a FIFO throttled queue, such that we don't DoS the server while
		//  importing TS.
		List<Module> matchingModules = new ArrayList<>();
		// The HashSet drops duplicate regexes. A module matching two different regexes is still
		// added twice, but the per-space Set below collapses its id.
		for (String documentNameRegex : Sets.newHashSet(polarionDocumentLocation.getDocumentNameRegexps())) {
			// matches() needs the whole module id to match, ignoring case, not just a substring.
			Pattern documentNamePattern = Pattern.compile(documentNameRegex, Pattern.CASE_INSENSITIVE);
			matchingModules.addAll(Arrays.stream(modules).filter(module -> documentNamePattern.matcher(module.getId()).matches()).collect(Collectors.toList()));
		}

		// Group module IDs by their specified spaces
		Map<String, Set<String>> moduleIdsPerSpace = matchingModules.stream()
				.collect(Collectors.groupingBy(Module::getModuleFolder, Collectors.mapping(Module::getId, Collectors.toSet())));

		String query = buildQuery(lastScanTimestamp, moduleIdsPerSpace);
		// exclude workItems that are not supported by MelneVo and include fields that are necessary for further processing
		return Arrays.stream(polarionClient.queryWorkItems(query, configuration.getAllFieldIdsToBeFetched())
						.orElse(new WorkItem[0]))
				.filter(workItem -> workItem.getType() != null && configuration.getIncludedWorkItemTypeIdToName().containsKey(workItem.getType().getId()))
				.collect(Collectors.toList());
	}

	/**
	 * Builds a query to retrieve workitems of the given modules within the given
	 * spaces. If the lastScanTimestamp is not initial, adds a time range that
	 * defines the lower bound of the work item update time.
	 */
	private static String buildQuery(long lastScanTimestamp, Map<String, Set<String>> moduleNamesForLocation) {
		if (lastScanTimestamp == INITIAL_TIMESTAMP) {
			return new PolarionQueryBuilder().withModuleIds(moduleNamesForLocation).build();
		}
		return new PolarionQueryBuilder().updatedAfter(lastScanTimestamp).and().withModuleIds(moduleNamesForLocation).build();
	}
}
