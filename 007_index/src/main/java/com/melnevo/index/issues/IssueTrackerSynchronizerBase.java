package com.melnevo.index.issues;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.issues.updater.IssueTrackerContentUpdaterBase;
import com.melnevo.index.issues.updater.IssueTrackerContentUpdaterBase.GroupedWorkItemChanges;
import com.melnevo.index.requirements_tracing.index.SpecItemChangesIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.requirements_tracing.index.TempWorkItemIndex;
import com.melnevo.index.requirements_tracing.index.TempWorkItemIndex.WorkItemChangeCache;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.step.PeriodicAnalysisStepBase;
import org.solmerio.engine.index.issue.IIssueHistoryIndex;
import org.solmerio.engine.index.repository.RepositoryChangeEntry;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.shared.RichCommitDescriptor;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CollectionUtils.SupplierWithException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Base class for all issue tracker integration steps.
 */
public abstract class IssueTrackerSynchronizerBase<T extends MelnevoIssue> extends PeriodicAnalysisStepBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Parameter for the projects to import issues for. */
	public static final String PROJECT_PARAMETER = "project";

	/** Parameter to define which fields to fetch and for which to create history. */
	public static final String CUSTOM_FIELD_PARAMETER = "custom-field";

	/**
	 * Parameter for the timestamp from which all data should be retrieved. All data before this date is disregarded.
	 */
	public static final String INITIAL_TIMESTAMP_PARAMETER = "initial-timestamp";

	/** The connector id */
	public static final String CONNECTOR_ID_PARAMETER = "connector-id";

	/** The interval by which the connector is run in seconds. */
	public static final String POLLING_INTERVAL_SECONDS_PARAMETER = "polling-interval-seconds";

	/** Default for the initial timestamp, i.e. no data is disregarded. */
	public static final long INITIAL_TIMESTAMP_VALUE = 0L;
	
	/** The id of the connector that this synchronizer should handle. */
	@StepParameter(CONNECTOR_ID_PARAMETER)
	protected String connectorId;

	/** The interval that the task will be executed with. */
	@StepParameter(POLLING_INTERVAL_SECONDS_PARAMETER)
	protected long pollingIntervalSeconds;

	/** Custom fields to be fetched from the issue tracker and their history recorded. */
	@StepParameter(value = CUSTOM_FIELD_PARAMETER, optional = true)
	protected final PairList<String, Boolean> customFields = new PairList<>();

	/** The project to import issues for. */
	@StepParameter(value = PROJECT_PARAMETER, optional = true)
	protected final Set<String> projects = new HashSet<>();

	/** All data before this timestamp is ignored. */
	@StepParameter(value = INITIAL_TIMESTAMP_PARAMETER, optional = true)
	protected long initialTimestamp = INITIAL_TIMESTAMP_VALUE;
	
	/** The account identifier of the account to use for import. */
	@StepParameter("account-identifier")
	private String accountIdentifier;

	/** Provides access to the credentials of external accounts. */
	@GlobalIndexAccess(value = EIndexAccessMode.READ_ONLY)
	private ExternalCredentialsIndex externalCredentialsIndex;

	/**
	 * Index that is only used temporarily if we do not want to update the work item index directly each commit. In this
	 * case, we temporarily store the updates in the temp index with a scheduling hint for the actual update and then
	 * update the work item index. This allows updating the work item index for each scheduling commit rather than with
	 * all the changes we got since then.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "temp-spec-items")
	private TempWorkItemIndex tempWorkItemIndex;

	/** Index receiving the changed work item paths of a scheduling commit. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "single-specitemchanges")
	private SpecItemChangesIndex changesIndex;

	/**
	 * Set on each fetching run and cleared in a finally block; resultBuilder depends on it having
	 * been set.
	 */
	private TempWorkItemIndex.WorkItemChangeCacheFactory changeCacheFactory;

	protected String url;
	protected String userName;
	protected String password;

	/** The old last scan timestamp. Will be used to avoid rollbacks. */
	private long originalLastScanTimestamp = 0;

	/** Returns the external credentials, or null, if non existent. */
	private ExternalCredentials getExternalCredentials() throws RepositoryException {
		try {
			return externalCredentialsIndex.getExternalCredentials(accountIdentifier);
		} catch (StorageException e) {
			throw new RepositoryException("Account '" + accountIdentifier + "' does not exist.", e);
		}
	}

	@Override
	protected CommitDescriptor executeAndReturnCommitResult() throws StorageException {
		// Must run first, because the parent lookup and the three-way branch below all read
		// originalLastScanTimestamp.
		loadLastScanTimestamp();
		String branchName = SpecItemIndex.matchRequirementsManagementConnectorIdToBranchName(connectorId);
		CommitDescriptor parent = getParent(branchName);
		// A null scheduling commit means this is an internal run. On the first run the last scan
		// timestamp is 0, so the hint gets timestamp 1 and no parent.
		if (getSchedulingCommit() == null) {
			// This internal execution should only be triggered by Melnevo because this commit descriptor does not
			// contain all necessary information (e.g. parents) for Melnevo to work properly
			// We need a timestamp > then the original last scan timestamp because otherwise Melnevo does not
			// understand that we have done some update and will not trigger updates of the ChangeSetIndex

			ParentedCommitDescriptor schedulingHint = new ParentedCommitDescriptor(
					new CommitDescriptor(branchName, originalLastScanTimestamp + 1), asCommitList(parent));

			return new RichCommitDescriptor(schedulingHint, asCommitList(parent), Collections.singletonList(schedulingHint),
					Collections.emptyList());
		} else if (getSchedulingCommit().getTimestamp() > originalLastScanTimestamp) {
			// This commit must be in the future, and we must not have executed it yet => We are actually handling this
			// commit correctly.
			try {
				// Credentials must be loaded and the cache factory set before
				// retrieveUpdatedItems, because resultBuilder uses changeCacheFactory.
				initialize();
				changeCacheFactory = tempWorkItemIndex.getWorkItemChangeCacheFactory();
				try {
					WorkItemUpdateResult<T> updateResult = retrieveUpdatedItems(originalLastScanTimestamp);
					if (!updateResult.isEmpty()) {
						return processUpdatedItems(branchName, parent, updateResult);
					}
				} finally {
					// Runs on the early return and on exceptions too, so no cached changes survive
					// into the next run.
					changeCacheFactory.clearCaches();
				}
			} catch (BugTrackerException | RepositoryException e) {
				// Errors end the run without a commit and without updating the last change, so the
				// next run fetches again from the same timestamp.
				LOGGER.error("Error updating issues: " + e.getMessage(), e);
				if (e.getCause() != null) {
					LOGGER.error("Caused by : " + e.getCause().getMessage(), e.getCause());
				}
			}
			return null;
		} else {
			// this execution was triggered by Melnevo with a timestamp where it expects changes hat should be stored
			List<TempWorkItemIndex.WorkItemChange> workItemChanges = tempWorkItemIndex.getChangesForCommit(getSchedulingCommit());
			List<RepositoryChangeEntry> changes = buildRepositoryChangeEntries(workItemChanges);
			changesIndex.addChangedFiles(changes);

			return getSchedulingCommit();
		}
	}

	/** Returns true if the index update can be applied straight away instead of a two phase update. */
	private boolean shouldUpdateIndexDirectly() {
		// only a work item index that is not branched can be updated directly
		return Arrays.stream(getWorkItemIndex().getClass().getAnnotation(Index.class).options())
				.noneMatch(EStorageOption.BRANCHED::equals);

	}

	private List<RepositoryChangeEntry> buildRepositoryChangeEntries(List<TempWorkItemIndex.WorkItemChange> workItemChanges)
			throws StorageException {
		List<RepositoryChangeEntry> changes = new ArrayList<>();
		for (TempWorkItemIndex.WorkItemChange workItemChange : workItemChanges) {
			String revision;
			ERepositoryChangeType changeType;
			UniformPath path;
			switch (workItemChange.getChangeType()) {
				case UPDATE:
					MelnevoIssue updatedItem = workItemChange.getUpdatedItem();
					// The revision is the item's own update timestamp, not the scheduling
					// commit's.
					revision = String.valueOf(updatedItem.getUpdated());
					changeType = determineRepositoryChangeType(updatedItem);
					path = updatedItem.getUniformPath();
					break;
				case DELETION:
					revision = String.valueOf(workItemChange.getDeletionTimestamp());
					changeType = ERepositoryChangeType.DELETE;
					// we only want to add deleted items to the change set if it was already present in the work item index
					T previousIssue = getWorkItemIndex().getIssue(workItemChange.getWorkItemId());
					if (previousIssue == null) {
						LOGGER.warn("Cannot delete not present issue {} at {}", workItemChange.getWorkItemId(),
								getSchedulingCommit());
						continue;
					}
					path = previousIssue.getUniformPath();
					break;
				default:
					// Only UPDATE and DELETION are handled; any other change type aborts building
					// the whole list.
					throw new UnsupportedOperationException("Unexpected value: " + workItemChange.getChangeType());
			}
			RepositoryChangeEntry rce = new RepositoryChangeEntry(path.toString(), revision, changeType, getSchedulingCommit());
			changes.add(rce);
		}
		return changes;
	}

	/**
	 * A missing parent becomes an empty parent list instead of a list holding null.
	 */
	private static @NonNull List<CommitDescriptor> asCommitList(@Nullable CommitDescriptor commit) {
		if (commit == null) {
			return Collections.emptyList();
		} else {
			return Collections.singletonList(commit);
		}
	}

	/**
	 * Returns the repository change type for the given work item. If the item already exists, it returns
	 * {@link ERepositoryChangeType#EDIT}, otherwise {@link ERepositoryChangeType#ADD}. Does not
	 * return {@link ERepositoryChangeType#DELETE}.
	 */
	private @NonNull ERepositoryChangeType determineRepositoryChangeType(MelnevoIssue item) throws StorageException {
		ERepositoryChangeType changeType;
		changeType = ERepositoryChangeType.ADD;
		// ADD or EDIT depends on whether the work item index holds the id at the time of this
		// call.
		if (getWorkItemIndex().getIssue(item.getId()) != null) {
			changeType = ERepositoryChangeType.EDIT;
		}
		return changeType;
	}

	/**
	 * Applies the given update result to the work item index (and if enabled to the temp work item index). Returns the
	 * final scheduling commit for Melnevo to trigger the next run.
	 */
	private CommitDescriptor processUpdatedItems(String branchName, CommitDescriptor parent,
			WorkItemUpdateResult<T> updateResult) throws StorageException {
		SortedMap<Long, SupplierWithException<List<TempWorkItemIndex.WorkItemChange>, StorageException>> itemsPerCommit =
				updateResult.getChanges();
		handleUpdatesBeforeLastScanTimestamp(itemsPerCommit);
		if (itemsPerCommit.isEmpty()) {
			// We didn't get any updates that were newer than information we already got before
			return null;
		}

		CommitDescriptor resultCommit;
		if (shouldUpdateIndexDirectly()) {
			resultCommit = updateWorkItemIndex(itemsPerCommit);
		} else {
			resultCommit = updateTempWorkItemIndex(branchName, parent, itemsPerCommit);
		}

		// lastKey is safe because the map was checked to be non-empty. The value is what
		// loadLastScanTimestamp reads on the next run, in both update modes, and it is only
		// written after the index or temp index update returned.
		tempWorkItemIndex.setLastChange(itemsPerCommit.lastKey());
		return resultCommit;
	}

	private RichCommitDescriptor updateTempWorkItemIndex(String branchName, CommitDescriptor parent,
			SortedMap<Long, SupplierWithException<List<TempWorkItemIndex.WorkItemChange>, StorageException>> itemsPerCommit) throws StorageException {
		List<CommitDescriptor> schedulingHints = new ArrayList<>();
		// Iterates in ascending timestamp order and chains each hint to the previous one. With
		// last scan 100 and changes at 105 and 110, commit 105 has parent 100, and commit 110 has
		// parent 105 and becomes the returned commit.
		for (var commitWithChanges : itemsPerCommit.entrySet()) {
			long timestamp = commitWithChanges.getKey();
			CommitDescriptor commit = new RichCommitDescriptor(new CommitDescriptor(branchName, timestamp),
					asCommitList(parent), Collections.emptyList(), Collections.emptyList());
			schedulingHints.add(commit);
			// The supplier is evaluated here, so each commit's changes are loaded only when
			// stored.
			tempWorkItemIndex.storeChangesForCommit(commit, commitWithChanges.getValue().get());
			parent = commit;
		}
		return new RichCommitDescriptor(parent, Collections.emptyList(), schedulingHints,
				schedulingHints);
	}

	private CommitDescriptor updateWorkItemIndex(
			SortedMap<Long, SupplierWithException<List<TempWorkItemIndex.WorkItemChange>, StorageException>> itemsPerCommit)
			throws StorageException {
		Iterator<Map.Entry<Long, SupplierWithException<List<TempWorkItemIndex.WorkItemChange>, StorageException>>> itemUpdatesIterator =
				itemsPerCommit.entrySet().iterator();
		// IMPORTANT: Never changes only part of a commit without re-updating the full commit
		while (itemUpdatesIterator.hasNext()) {
			// We do not store all commits in a single index put and instead only store multiple successive commits.
			// This prevents filling the memory with creating all index update info at once.
			Map<String, T> itemsToStore = new HashMap<>();
			Set<String> itemsToDelete = new HashSet<>();
			PairList<Long, T> historyEntries = new PairList<>();
			Map<Long, List<String>> historyDeletions = new HashMap<>();
			fillWithNextChangeBatch(itemUpdatesIterator, itemsToStore, itemsToDelete, historyEntries, historyDeletions);

			// Storing and removing cannot conflict, since a batch never holds the same id in both
			// collections.
			getWorkItemIndex().setIssues(itemsToStore.values());
			getWorkItemIndex().removeIssues(itemsToDelete);
			getIssueHistoryIndex().store(historyEntries);
			for (var entry : historyDeletions.entrySet()) {
				// History deletions are removed per timestamp at which the ids were deleted.
				getIssueHistoryIndex().remove(entry.getValue(), entry.getKey());
			}
		}

		// Only update the last change when all updates are done
		getWorkItemIndex().setLastChange(connectorId, itemsPerCommit.lastKey());
		// The returned descriptor is built from the current scheduling commit.
		return new CommitDescriptor(getSchedulingCommit());
	}

	/**
	 * Consumes some items from the iterator and adds them to the provided collections until the desired batch size for
	 * storing in the index is reached.
	 */
	private void fillWithNextChangeBatch(
			Iterator<Map.Entry<Long, SupplierWithException<List<TempWorkItemIndex.WorkItemChange>, StorageException>>> itemUpdatesIterator,
			Map<String, T> itemsToStore, Set<String> itemsToDelete,
			PairList<Long, T> historyEntries,
			Map<Long, List<String>> historyDeletions) throws StorageException {
		// The batch size is purely to save memory and can be chosen rather high.
		int changeCount = 0;
		// Only checked before a commit is taken, so a commit is never split across batches and a
		// batch can exceed the limit by one commit's size: 99,990 changes followed by a commit
		// with 50 gives a batch of 100,040.
		int maxChangeCount = 100000;
		while (itemUpdatesIterator.hasNext() && changeCount < maxChangeCount) {
			var entry = itemUpdatesIterator.next();
			long timestamp = entry.getKey();
			List<TempWorkItemIndex.WorkItemChange> changes = entry.getValue().get();
			changeCount += changes.size();
			GroupedWorkItemChanges<T> groupedWorkItemChanges =
					IssueTrackerContentUpdaterBase.groupChangesIntoUpdatesAndDeletions(changes);
			for (T updatedItem : groupedWorkItemChanges.updatedItems()) {
				// Commits arrive in ascending timestamp order, so the latest change to an id
				// within a batch wins. An update after a deletion takes the id out of the delete
				// set, and a deletion after an update takes it out of the store map. The two
				// collections therefore stay disjoint, while the history keeps every step.
				itemsToDelete.remove(updatedItem.getId());
				itemsToStore.put(updatedItem.getId(), updatedItem);
				historyEntries.add(timestamp, updatedItem);
			}
			for (String deletedItemId : groupedWorkItemChanges.deletedItemIds()) {
				itemsToStore.remove(deletedItemId);
				itemsToDelete.add(deletedItemId);
				historyDeletions.computeIfAbsent(timestamp, ignored -> new ArrayList<>()).add(deletedItemId);
			}
		}
	}

	/**
	 * Ensures that we don't accidentally try to re-apply changes from before the last import and thus do a datestamp
	 * rollback. This works by removing changes that happened before the minimum timestamp, which is after the last scan
	 * timestamp and not before the initial timestamp.
	 */
	private void handleUpdatesBeforeLastScanTimestamp(SortedMap<Long, ?> itemsPerCommit) {
		// Keys below this bound are dropped, as headMap excludes its argument. With last scan 100
		// and initial timestamp 50 the bound is 101; with initial timestamp 200 it is 200. Changes
		// at exactly the last scan timestamp are therefore dropped here, even though
		// retrieveUpdatedItems is asked to include them.
		long minimumTimestamp = Math.max(originalLastScanTimestamp + 1, initialTimestamp);
		SortedMap<Long, ?> changesBeforeLastScanTimestamp = itemsPerCommit.headMap(minimumTimestamp);

		if (!changesBeforeLastScanTimestamp.isEmpty()) {
			LOGGER.warn(
					"Got changes that happened before the minimum timestamp ({}). To avoid rollbacks, they will be ignored: {}",
					minimumTimestamp, changesBeforeLastScanTimestamp.keySet());
			// Clearing the headMap view removes those entries from the caller's map, so the map
			// may be empty afterwards.
			changesBeforeLastScanTimestamp.clear();
		}
	}

	private CommitDescriptor getParent(String branchName) {
		// A value of 0 comes from the orElse default in loadLastScanTimestamp and means there was
		// no previous scan, so there is no parent.
		if (originalLastScanTimestamp == 0) {
			return null;
		}
		return new CommitDescriptor(branchName, originalLastScanTimestamp);
	}

	private void loadLastScanTimestamp() throws StorageException {
		originalLastScanTimestamp = tempWorkItemIndex.getLastChange().orElse(0L);
	}

	/** Returns the work item history index. */
	protected abstract IIssueHistoryIndex<T> getIssueHistoryIndex();

	/** Returns the work item index. */
	protected abstract IssueIndexBase<T> getWorkItemIndex();

	/**
	 * Initializes the instance information.
	 */
	protected void initialize() throws RepositoryException, BugTrackerException {
		ExternalCredentials externalCredentials = getExternalCredentials();
		if (externalCredentials == null) {
			throw new BugTrackerException("No credentials stored for account " + accountIdentifier);
		}
		// An empty URL is rejected before any connection field is assigned, so init is not
		// reached.
		if (StringUtils.isEmpty(externalCredentials.uri)) {
			throw new BugTrackerException(
					"URL must not be empty in " + "account " + accountIdentifier);
		}
		this.url = externalCredentials.uri;
		this.userName = externalCredentials.username;
		this.password = externalCredentials.password;
		// Set on every initialize call before init, so subclasses see the start of the current
		// import.
		this.currentImportStart = DateTimeUtils.now();

		init();
	}

	/** The time at which the current import of changes started. */
	private Instant currentImportStart;

	protected Instant getCurrentImportStart() {
		return currentImportStart;
	}

	/**
	 * Child classes implement this to initialize connection-specific parameters. Errors are reported by throwing a
	 * {@link BugTrackerException}, which is logged and ends the current update.
	 */
	protected abstract void init() throws BugTrackerException;

	/**
	 * Gets the items updated at / after the given last scan timestamp. Important: Do not ignore updates at the last
	 * scan timestamp.
	 */
	protected abstract WorkItemUpdateResult<T> retrieveUpdatedItems(long lastScanTimestamp)
			throws BugTrackerException, StorageException;

	/**
	 * Returns a builder for {@link WorkItemUpdateResult}s.
	 */
	protected final WorkItemUpdateResult.Builder<T> resultBuilder() {
		// Only usable while retrieveUpdatedItems runs, after changeCacheFactory has been set.
		return createBuilder(changeCacheFactory.createCache());
	}

	/** For testing, so the test does not have to set up a {@link TempWorkItemIndex} */
	@VisibleForTesting
	public static <T extends MelnevoIssue> WorkItemUpdateResult.Builder<T> createBuilder(WorkItemChangeCache cache) {
		return new WorkItemUpdateResult.Builder<>(cache);
	}

	/**
	 * Represents the result of an update process. Contains updated or deleted issues together with the logical time when
	 * the change occurred. For the timestamps, use the last modification or closed date (depending on which made the
	 * change). Deletion timestamps should be set according to the deletion date or another date that indicates when the
	 * item was deleted.
	 * <p>
	 * Use the builder to separate changes to items that are created or updated from changes that delete items.
	 *
	 * @see #createBuilder(WorkItemChangeCache)
	 */
	public static final class WorkItemUpdateResult<T extends MelnevoIssue> {

		private final WorkItemChangeCache cache;

		private WorkItemUpdateResult(WorkItemChangeCache cache) {
			this.cache = cache;
		}

		/** Returns true if this update result did not produce any changes. */
		public boolean isEmpty() {
			return cache.isEmpty();
		}

		/**
		 * Returns the changes grouped according to their timestamp. Changes are delayed until needed to not load a lot
		 * of work items into memory and to allow sub-batching in case we have a lot of work items (e.g. initial import).
		 * Changes are guaranteed to be ordered according to their commit timestamp, but their internal order or order
		 * relative to other commits is undefined.
		 */
		public SortedMap<Long, SupplierWithException<List<TempWorkItemIndex.WorkItemChange>, StorageException>> getChanges() throws StorageException {
			return cache.getChanges();
		}

		/** Builder for {@link WorkItemUpdateResult}. */
		public static final class Builder<T extends MelnevoIssue> {

			private final WorkItemChangeCache cache;

			private Builder(WorkItemChangeCache cache) {
				this.cache = cache;
			}

			/**
			 * Adds deletions for the given items at the given timestamp. Expects a timestamp that indicates when the
			 * work items were deleted.
			 */
			public Builder<T> addDeletions(Collection<MelnevoIssue.MelnevoIssueId> deletedIds, long deletionTimestamp) throws StorageException {
				List<TempWorkItemIndex.WorkItemDeletion> deletions =
						deletedIds.stream().map(id -> new TempWorkItemIndex.WorkItemDeletion(id.getExternalId(), deletionTimestamp)).toList();
				cache.addChanges(Map.of(deletionTimestamp, deletions));
				return this;
			}

			/**
			 * Adds deletions for the given items, each at its given timestamp. Expects timestamps that indicate when
			 * the work items were deleted.
			 */
			public Builder<T> addDeletions(Map<MelnevoIssueId, Long> deletedWithTimestamp) throws StorageException {
				Map<Long, List<TempWorkItemIndex.WorkItemDeletion>> deletionsByTimestamp = new HashMap<>();
				// Deletions with equal timestamps share one list, so each timestamp becomes one
				// commit.
				deletedWithTimestamp
						.forEach((id, timestamp) -> deletionsByTimestamp.computeIfAbsent(timestamp, ignored -> new ArrayList<>())
								.add(new TempWorkItemIndex.WorkItemDeletion(id.getExternalId(), timestamp)));
				cache.addChanges(deletionsByTimestamp);
				return this;
			}

			/**
			 * Adds a deletion for the given item at the given timestamp. Expects a timestamp that indicates when the
			 * work item was deleted.
			 */
			public Builder<T> addDeletion(MelnevoIssue.MelnevoIssueId deletedId, long deletionTimestamp) throws StorageException {
				return addDeletions(List.of(deletedId), deletionTimestamp);
			}

			/**
			 * Adds the given items, for which we expect the given logical timestamp, try to use the last modified date
			 * of that item.
			 */
			public Builder<T> addItems(Collection<? extends T> items, long commitTimestamp) throws StorageException {
				// All given items share the single given timestamp.
				cache.addChanges(Map.of(commitTimestamp, items.stream().map(TempWorkItemIndex.WorkItemUpdate::new).toList()));
				return this;
			}

			/** Adds the given items, using each items last modified date as timestamp key. */
			public Builder<T> addItems(Collection<? extends T> items) throws StorageException {
				Map<Long, List<TempWorkItemIndex.WorkItemUpdate>> changesByTimestamp =
						items.stream().map(TempWorkItemIndex.WorkItemUpdate::new)
								.collect(Collectors.groupingBy(update -> update.getUpdatedItem().getUpdated()));

				cache.addChanges(changesByTimestamp);
				return this;
			}

			/**
			 * Adds the given items, each with its given timestamp. The items are grouped by timestamp.
			 */
			public Builder<T> addItems(PairList<Long, ? extends T> itemsWithTimestamp) throws StorageException {
				Map<Long, List<TempWorkItemIndex.WorkItemUpdate>> changesByTimestamp =
						itemsWithTimestamp.groupedByFirst(
								Collectors.mapping(TempWorkItemIndex.WorkItemUpdate::new, Collectors.toList()));

				cache.addChanges(changesByTimestamp);
				return this;
			}

			public WorkItemUpdateResult<T> build() {
				// The cache is frozen before the result is created; changes added afterwards
				// belong to no result.
				cache.freeze();
				return new WorkItemUpdateResult<>(cache);
			}
		}
	}

	/**
	 * Returns the ids of the given work items that are not stored in the work item index. This can be use to filter what
	 * needs to be fetched, so changes to already stored items can be ignored and only sub elements of the item (e.g.
	 * linked spec items) are updated as needed.
	 */
	protected Set<MelnevoIssue.MelnevoIssueId> filterToUnknownIssues(List<MelnevoIssue.MelnevoIssueId> issueIds) throws StorageException {
		// Returns a set, so duplicate ids in the input appear at most once.
		return CollectionUtils.differenceSet(issueIds, getWorkItemIndex()
				.getContainedKeys(issueIds));
	}

	/**
	 * Returns the external ids of the given work items that are not stored in the work item index. This can be use to
	 * filter what needs to be fetched, so changes to already stored items can be ignored and only sub elements of the
	 * item (e.g. linked spec items) are updated as needed.
	 */
	protected Set<String> filterToUnknownIssuesByExternalId(Collection<String> externalIssueIds)
			throws StorageException {
		List<MelnevoIssue.MelnevoIssueId> tsIssues = externalIssueIds.stream()
				.map(id -> new MelnevoIssue.MelnevoIssueId(connectorId, id)).collect(Collectors.toList());
		return filterToUnknownIssues(tsIssues)
				.stream()
				.map(MelnevoIssue.MelnevoIssueId::getExternalId).collect(Collectors.toSet());
	}

	/**
	 * Stores the mapping between field name and type under which the field should be stored in the history store.
	 */
	protected void addFieldTypeMapping(String name, EKeyedObjectType type) {
		getIssueHistoryIndex().getDescriber().addFieldTypeMappings(Map.of(name, type));
	}

	/**
	 * Stores the mappings between field name and type under which the field should be stored in the history store.
	 */
	protected void addFieldTypeMappings(Map<String, EKeyedObjectType> fieldTypeMapping) {
		// Each mapping is added on its own through addFieldTypeMapping.
		for (String field : fieldTypeMapping.keySet()) {
			addFieldTypeMapping(field, fieldTypeMapping.get(field));
		}
	}

	/** Returns the id of the connector handled by this synchronizer. */
	public String getConnectorId() {
		return connectorId;
	}
}
