package com.melnevo.index.backup;

import com.melnevo.index.external.tools.ExternalAnalysisResultIndexUtils;
import com.melnevo.index.external.ExternalUploadIndexBase;
import com.melnevo.index.external.tools.ExternalUploadIndexModifier;
import com.melnevo.index.external.update.ExternalAnalysisResultsChangeRetriever;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.util.HistoryUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Provides utilities to merge inconsistent store and stores the merged store as well as creating a rollback to
 * reset the old inconsistent index.
 */
public class ExternalAnalysisResultIndexRepairer {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Check whether each commit has the expected parent and if not, add the first commit with an unexpected parent (by
	 * branch) to a map.
	 */
	public static Map<String, Long> validateStore(CompressingStore externalAnalysisResultStore, ILogger logger)
			throws StorageException {

		// Key is the branch name; each list holds all raw commits of that branch.
		Map<String, List<ParentedCommitDescriptor>> commitsByBranch = getBranchToCommitsMapping(
				externalAnalysisResultStore);

		// Only branches with a detected inconsistency get an entry; a consistent store yields an
		// empty map.
		Map<String, Long> earliestInconsistentCommitByBranch = new HashMap<>();
		for (Map.Entry<String, List<ParentedCommitDescriptor>> entry : commitsByBranch.entrySet()) {
			validateCommitsOnBranch(entry.getValue(), earliestInconsistentCommitByBranch, logger);
		}

		return earliestInconsistentCommitByBranch;

	}

	/**
	 * Walks the commits of one branch in order and expects each commit's first parent to be the
	 * previous commit on that branch. Records at most one entry and stops at the first mismatch.
	 */
	private static void validateCommitsOnBranch(List<ParentedCommitDescriptor> commitsOnBranch,
			Map<String, Long> earliestInconsistentCommitsByBranch, ILogger logger) {
		CommitDescriptor expectedFirstParent = null;
		List<ParentedCommitDescriptor> orderedCommits = CollectionUtils.sort(commitsOnBranch);
		if (!orderedCommits.isEmpty()) {
			// The first commit's own parent seeds the expectation, so the first commit always
			// passes, whatever its parent.
			expectedFirstParent = orderedCommits.get(0).getFirstParentCommit();
		}
		for (ParentedCommitDescriptor commitDescriptor : orderedCommits) {
			CommitDescriptor actualFirstParent = commitDescriptor.getFirstParentCommit();
			// Objects.equals treats two null parents as equal, so a null parent only passes where
			// a null is expected.
			if (Objects.equals(expectedFirstParent, actualFirstParent)) {
				expectedFirstParent = new CommitDescriptor(commitDescriptor.getBranchName(),
						commitDescriptor.getTimestamp());
			} else {
				// The recorded key is the branch of the actual parent, which may differ from the
				// branch being checked. putIfAbsent keeps whichever entry reached that key first;
				// HashMap iteration order decides which.
				if (actualFirstParent != null && expectedFirstParent != null) {
					earliestInconsistentCommitsByBranch.putIfAbsent(actualFirstParent.getBranchName(),
							actualFirstParent.getTimestamp());
				} else {
					// Either the expected or the actual first parent is missing, so the commit itself is
					// marked as inconsistent
					earliestInconsistentCommitsByBranch.putIfAbsent(commitDescriptor.getBranchName(),
							commitDescriptor.getTimestamp());
				}
				logger.warn("Found inconsistency for commit " + commitDescriptor + ". Should have parent "
						+ expectedFirstParent + " but has parent " + actualFirstParent + ".");
				// Later commits are not checked; one inconsistency is enough to roll back from
				// there.
				break;
			}
		}
	}

	/**
	 * Performs a rollback for the inconsistent index. If we find an inconsistent commit for a branch, this method
	 * figures out the timestamp of the commit before that and uses that as the end point for the rollback.
	 */
	public static void performRollbackForInconsistentBranches(CompressingStore compressingMergedStore,
			Map<String, Long> inconsistentCommitByBranch) throws StorageException {
		Map<String, Long> rollbackMap = new HashMap<>();
		for (Map.Entry<String, Long> entry : inconsistentCommitByBranch.entrySet()) {
			// Rolls back to just before the inconsistent commit: an entry of 1000 keeps data up to
			// 999.
			rollbackMap.put(entry.getKey(), entry.getValue() - 1);
		}
		BranchedStoreUtils.performRollback(compressingMergedStore, rollbackMap);
	}

	/**
	 * Returns the raw commits in a store, grouped by their branch.
	 */
	private static Map<String, List<ParentedCommitDescriptor>> getBranchToCommitsMapping(IStore rawExternalResultStore)
			throws StorageException {
		return HistoryUtils.extractCommitDescriptorsFromRawBranchedStore(rawExternalResultStore).stream()
				.collect(Collectors.groupingBy(CommitDescriptor::getBranchName));
	}

	/**
	 * Merges the contents of a given input store into the project's upload index store of the given name. Some commits
	 * might get skipped if inconsistent commits are found. Rollbacks and the change retriever are only scheduled for a
	 * project that is expected to exist on the instance already.
	 */
	public static <COMMIT extends Serializable> void merge(Map<String, Long> inconsistentCommitsByBranch,
			CompressingStore inputStore, SchemaAwareStorageSystem rawProjectStorageSystem, IndexLayer indexLayer,
			InternalProjectId projectId, boolean projectIsExpectedToExist, String storeName,
			Class<? extends ExternalUploadIndexBase<COMMIT>> indexClass) throws StorageException {
		String projectName = projectId.toString();
		ExternalUploadIndexModifier<COMMIT> modifier = new ExternalUploadIndexModifier<>(rawProjectStorageSystem,
				indexLayer.getStorageSystemCacheProvider(projectName), InMemoryStore::new, storeName, indexClass);
		SchemaAwareStorageSystem modificationStorageSystem = modifier.getModificationStorageSystem();
		CompressingStore outputStore = new CompressingStore(modificationStorageSystem.openStore(storeName));
		// All branches' commits are merged into one list, so writes happen in a single global
		// order.
		List<ParentedCommitDescriptor> orderedCommitsToWrite = determineCommitsToWrite(inconsistentCommitsByBranch,
				inputStore);
		for (ParentedCommitDescriptor commit : orderedCommitsToWrite) {
			// Prepare, copy and complete must run in this order for every commit; the copy goes to
			// the artificial commit the modifier hands out.
			ExternalUploadIndexModifier.AdditionInfo addition = modifier.prepareForAddition(commit);
			ExternalAnalysisResultIndexUtils.copyCommit(addition.getArtificialWriteCommit(), inputStore, outputStore);
			modifier.completeAddition(addition);
		}
		// The change retriever is only started here when no rollback was scheduled.
		if (projectIsExpectedToExist && !modifier.scheduleRollbackIfNeeded(projectName, indexLayer)) {
			SchedulerCommunicator.scheduleExternallyStartedTrigger(indexLayer, projectName,
					ExternalAnalysisResultsChangeRetriever.class.getSimpleName());
		}
	}

	/**
	 * Returns the commits of the input store that are at or after the first inconsistent commit of their branch,
	 * ordered.
	 */
	private static List<ParentedCommitDescriptor> determineCommitsToWrite(Map<String, Long> inconsistentCommitsByBranch,
			CompressingStore inputStore) throws StorageException {
		Map<String, List<ParentedCommitDescriptor>> commitsByBranchName = getBranchToCommitsMapping(inputStore);
		return commitsByBranchName.entrySet().stream().flatMap((entry) -> {
			String branchName = entry.getKey();
			// Only branches present in the map are written; every other branch of the input is
			// dropped with a warning.
			if (!inconsistentCommitsByBranch.containsKey(branchName)) {
				LOGGER.warn("Attempted to merge branch " + branchName + " that does not exist in original store.");
				return Stream.empty();
			}
			long firstInConsistentCommitOnBranch = inconsistentCommitsByBranch.get(branchName);
			// Inclusive bound: with an entry of 1000, commits at 1000 and later are written,
			// matching a rollback that kept data up to 999.
			return entry.getValue().stream()
					.filter((commit) -> commit.getTimestamp() >= firstInConsistentCommitOnBranch);
		}).distinct().sorted().collect(Collectors.toList());
	}
}
