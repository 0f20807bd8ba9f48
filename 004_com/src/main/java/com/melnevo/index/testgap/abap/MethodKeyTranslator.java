/*
 * Works out which method keys of a branch changed between an older and a newer timestamp, and
 * returns them as pairs of old key and current key. The commits that changed methods are read
 * once, when the translator is built, and every query reuses them. Keys of all methods in files
 * touched by those commits are taken at the newer time. They are then translated backwards one
 * commit at a time through each method's recorded predecessor key, and the list stays aligned by
 * position with the starting list. A key that cannot be followed becomes null and is never
 * reported as a move.
 */
package com.melnevo.index.testgap.abap;

import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodInfoContainer;
import com.melnevo.index.testgap.MethodInfoIndex;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.util.HistoryUtils;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

public class MethodKeyTranslator {

	private final IStore rawMethodInfoStore;
	private final RepositoryLogFileIndex repositoryLogFileIndex;
	private final String branchName;
	private final ILogger logger;

	/**
	 * Commits of the branch recorded in the raw method info store, read once in the constructor.
	 * They are used both to find the changed files and to pick the commit timestamps to step
	 * through.
	 */
	private final List<ParentedCommitDescriptor> methodChangingCommits;

	/** Constructor using the given raw store, log file index and branch. */
	public MethodKeyTranslator(IStore rawMethodInfoStore,
			RepositoryLogFileIndex repositoryLogFileIndex, String branchName, ILogger logger)
			throws StorageException {
		this.rawMethodInfoStore = rawMethodInfoStore;
		this.repositoryLogFileIndex = repositoryLogFileIndex;
		this.branchName = branchName;
		this.logger = logger;

		methodChangingCommits = HistoryUtils
				.extractCommitDescriptorsFromRawBranchedStore(rawMethodInfoStore, branchName);
	}

	/** Constructor opening the required stores from the project storage system. */
	public MethodKeyTranslator(SchemaAwareStorageSystem projectStorageSystem,
			ILogger logger) throws StorageException {
		this(projectStorageSystem.openStoreChecked(
				"tga-method-info", MethodInfoIndex.class, projectStorageSystem,
				true, null),
				projectStorageSystem.openProjectIndex(
						RepositoryLogFileIndex.class, null),
				projectStorageSystem
						.openProjectIndex(CommitDescriptorIndex.class, null)
						.getDefaultBranchName(),
				logger);
	}

	/** Returns the list of moves between old and current time. */
	public PairList<String, String> getMovesSince(long currentTime, long oldTime) throws StorageException {
		// Uses the log entries of every method-changing commit, not only those between the two
		// times; the path argument is the empty string.
		List<RepositoryLogFileEntry> logEntries = repositoryLogFileIndex
				.getEntriesByCommitsAndPath(methodChangingCommits, "");

		List<String> changedFiles = logEntries.stream().map(RepositoryLogFileEntry::getUniformPath).distinct()
				.collect(Collectors.toList());

		MethodInfoIndex methodIndex = openMethodInfoIndex(currentTime);
		// The containers come back in the order of changedFiles, so index i below pairs a path
		// with its container; null entries are skipped.
		List<MethodInfoContainer> containers = methodIndex.getValues(changedFiles);

		List<String> currentMethodIds = new ArrayList<>();
		for (int i = 0; i < changedFiles.size(); i++) {
			if (containers.get(i) != null) {
				currentMethodIds.addAll(getMethodIds(changedFiles.get(i), containers.get(i)));
			}
		}
		// The loop below pairs keys by index, so it relies on oldMethodIds having the same size
		// and order as currentMethodIds, which each translation step asserts.
		List<String> oldMethodIds = getMethodIdsAt(currentMethodIds, currentTime, oldTime);

		PairList<String, String> moves = new PairList<>();
		for (int i = 0; i < currentMethodIds.size(); i++) {
			String oldMethodId = oldMethodIds.get(i);
			String currentId = currentMethodIds.get(i);

			if (oldMethodId == null) {
				// no known method id at the old time
				continue;
			}
			// Equal keys mean the method kept its key, so only differing pairs are recorded, old
			// key first, then current key.
			if (!currentId.equals(oldMethodId)) {
				moves.add(oldMethodId, currentId);
			}
		}

		return moves;
	}

	/**
	 * Returns a {@link MethodInfoIndex} for the given timestamp.
	 */
	@SuppressWarnings("resource")
	private MethodInfoIndex openMethodInfoIndex(long timestamp) throws StorageException {
		// Reads the raw store as a branched store at the given timestamp on this translator's
		// branch, so each call gives the method infos as of that time.
		SchemaEntry branchedSchemaEntry = new SchemaEntry(MethodInfoIndex.class,
				new EStorageOption[] { EStorageOption.BRANCHED });
		return new MethodInfoIndex(
			HistoryAccessOption.readTimestamp(branchName, timestamp)
				   .createStore(rawMethodInfoStore, branchedSchemaEntry));
	}

	/** Returns the methodIds for all regions in the given container. */
	private static List<String> getMethodIds(String path, MethodInfoContainer container) {
		// Builds one key for each region in the container from the path and that region.
		return CollectionUtils.map(container.keySet(), region -> MethodInfoIndex.makeKeyFromPathAndRegion(path, region));
	}

	/** Return the method ids at the old time. ({@code null} where the method does not exist yet.) */
	private List<String> getMethodIdsAt(List<String> currentMethodIds, long currentTime, long oldTime)
			throws StorageException {
		// Timestamps of method-changing commits after oldTime, up to and including currentTime,
		// newest first. For example, commits at 10, 20 and 30 with oldTime 15 and currentTime 30
		// give [30, 20].
		List<Long> methodChangingCommitTimestamps = methodChangingCommits.stream()
				.filter(commit -> commit.getTimestamp() > oldTime && commit.getTimestamp() <= currentTime)
				.map(CommitDescriptor::getTimestamp)
				.sorted(Comparator.reverseOrder())
				.collect(Collectors.toList());

		// The latest commit at or before oldTime ends the chain; in the example that is 10, giving
		// [30, 20, 10]. If there is none, the chain ends at the oldest commit after oldTime.
		Optional<Long> activeCommitAtOldTime = methodChangingCommits.stream()
				.filter(commit -> oldTime >= commit.getTimestamp())
				.map(CommitDescriptor::getTimestamp)
				.max(Long::compare);
		if (activeCommitAtOldTime.isPresent()) {
			methodChangingCommitTimestamps.add(activeCommitAtOldTime.get());
		}

		List<String> oldMethodIds = currentMethodIds;
		// Each step reads the index at one timestamp and translates keys to the next older one, so
		// n timestamps give n-1 steps. With one timestamp or none, the current list itself is
		// returned and no moves result.
		for (int i = 0; i < methodChangingCommitTimestamps.size() - 1; i++) {
			long timestamp = methodChangingCommitTimestamps.get(i);
			oldMethodIds = getMethodIdsAtPreviousCommit(oldMethodIds, openMethodInfoIndex(timestamp),
					methodChangingCommitTimestamps.get(i + 1));
		}

		return oldMethodIds;
	}

	/** Returns the method ids that correspond to the given ones at the previous time. */
	private List<String> getMethodIdsAtPreviousCommit(List<String> currentMehodIds, MethodInfoIndex methodInfoIndex,
													  long previousCommitTimestamp) throws StorageException {
		// Null keys, already lost in an earlier step, are skipped, and each file's container is
		// loaded once for all of its methods.
		List<String> distinctPaths = currentMehodIds.stream().filter(Objects::nonNull)
				.map(MethodInfoIndex::getUniformPath).distinct().collect(Collectors.toList());
		List<MethodInfoContainer> containers = methodInfoIndex.getValues(distinctPaths);
		Map<String, MethodInfoContainer> infosByPath = new HashMap<>();
		for (int j = 0; j < distinctPaths.size(); j++) {
			infosByPath.put(distinctPaths.get(j), containers.get(j));
		}

		// Misses are gathered over all keys so that each step logs them once rather than once per
		// key.
		Set<String> missingFiles = new HashSet<>();
		List<String> missingMethods = new ArrayList<>();

		List<String> previousMethodIds = new ArrayList<>();
		for (String currentMethodId : currentMehodIds) {
			previousMethodIds
					.add(getMethodIdAtPreviousCommit(currentMethodId, previousCommitTimestamp, infosByPath, missingFiles,
							missingMethods));
		}

		if (!missingFiles.isEmpty()) {
			logger.error("No method infos found for files: " + CollectionUtils.sort(missingFiles));
		}
		if (!missingMethods.isEmpty()) {
			logger.error("No method infos found for method IDs: " + CollectionUtils.sort(missingMethods));
		}
		// Callers pair keys by position, so there must be one output entry per input key, nulls
		// included.
		CCSMAssert.isTrue(previousMethodIds.size() == currentMehodIds.size(),
				"Predecessor list must have the same size as current list");
		return previousMethodIds;
	}

	/**
	 * Retrieves the method ID for the corresponding method at the previous commit which is in the current block.
	 * Returns {@code null} if the method did not exist at that time.
	 */
	private static String getMethodIdAtPreviousCommit(String currentMethodId, long previousCommitTimestamp,
			Map<String, MethodInfoContainer> infosByPath, Set<String> missingFiles, List<String> missingMethods) {
		// A key lost in an earlier step stays lost.
		if (currentMethodId == null) {
			return null;
		}

		Pair<String, OffsetBasedRegion> pathAndRegion = MethodInfoIndex.getUniformPathAndRegion(currentMethodId);
		MethodInfoContainer container = infosByPath.get(pathAndRegion.getFirst());
		// A file or method absent at this timestamp is recorded for the error log and yields null.
		if (container == null) {
			missingFiles.add(pathAndRegion.getFirst());
			return null;
		}
		MethodInfo methodInfo = container.getMethodInfo(pathAndRegion.getSecond());
		if (methodInfo == null) {
			missingMethods.add(currentMethodId);
			return null;
		}
		// Each method info must carry exactly one predecessor commit together with the method's
		// key at that commit.
		PairList<CommitDescriptor, String> commitsAndMethodIds = methodInfo.getPredecessorCommitsWithKeys();
		CCSMAssert.isTrue(commitsAndMethodIds.size() == 1,
				"ABAP history commits must always have exactly one parent.");
		long prededessorTime = commitsAndMethodIds.getFirst(0).getTimestamp();

		// A predecessor at or after the previous commit means its key is the one to use. An older
		// predecessor means the method's last change lies before that commit, so the current key
		// carries over. For example, with the previous commit at 20, a predecessor at 20 gives its
		// key, while one at 5 keeps the current key.
		if (prededessorTime >= previousCommitTimestamp) {
			return commitsAndMethodIds.getSecond(0);
		}
		// predecessor happened in other block
		return currentMethodId;
	}
}
