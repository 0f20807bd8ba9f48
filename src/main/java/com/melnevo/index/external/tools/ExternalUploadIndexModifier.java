package com.melnevo.index.external.tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.RollbackRequestedCommitDescriptor;
import org.solmerio.engine.index.run.RollbackTrigger;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.cache.StorageCacheProvider.StorageSystemCacheProvider;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.lib.commons.factory.IFactory;

import com.melnevo.index.external.ExternalUploadIndexBase;

/**
 * Adds commits to and deletes commits from the branched store of an external upload index
 * (see {@link ExternalUploadIndexBase}), also where the commit lies before other commits of its
 * branch. The commit chain of the branch is kept intact by re-parenting the neighbouring commits.
 * The analysis results of the commits after a changed commit are outdated then; they are removed
 * by a rollback that {@link #scheduleRollbackIfNeeded(String, StorageLayer)} schedules.
 *
 * @param <COMMIT>
 *            the type of the commit info stored by the index
 */
public class ExternalUploadIndexModifier<COMMIT extends Serializable> {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Number of keys removed from the index store at once. */
	private static final int REMOVAL_BATCH_SIZE = 1000;

	/** The schema aware view of the project's raw storage system, used to write the index. */
	private final SchemaAwareStorageSystem modificationStorageSystem;

	/** The raw branched store of the index (with compression/encryption applied). */
	private final IStore indexRawStore;

	/** Creates temporary stores, e.g. for the keys removed with a commit. */
	private final IFactory<IStore, StorageException> storeFactory;

	/** The earliest changed timestamp per branch; the analysis must be rolled back to it. */
	private final Map<String, Long> rollbackTimestampByBranch = new HashMap<>();

	/**
	 * Constructor.
	 *
	 * @param rawProjectStorageSystem
	 *            the raw storage system of the project
	 * @param cacheProvider
	 *            the caches of the project's storage system
	 * @param storeFactory
	 *            creates temporary stores
	 * @param indexStoreName
	 *            the name of the index's store
	 * @param indexClass
	 *            the class of the index
	 */
	public ExternalUploadIndexModifier(IStorageSystem rawProjectStorageSystem, StorageSystemCacheProvider cacheProvider,
			IFactory<IStore, StorageException> storeFactory, String indexStoreName,
			Class<? extends ExternalUploadIndexBase<COMMIT>> indexClass) throws StorageException {
		this.modificationStorageSystem = new SchemaAwareStorageSystem(rawProjectStorageSystem, cacheProvider);
		this.indexRawStore = modificationStorageSystem.openStoreChecked(indexStoreName, indexClass,
				rawProjectStorageSystem, true, null);
		this.storeFactory = storeFactory;
	}

	/** Returns the raw branched store of the index, e.g. to read the commit infos. */
	public IStore getInputResultStore() {
		return indexRawStore;
	}

	/** Returns the storage system in which the indexes of an added commit are opened and written. */
	public SchemaAwareStorageSystem getModificationStorageSystem() {
		return modificationStorageSystem;
	}

	/**
	 * Prepares adding the given commit: determines the commit it follows on its branch. The
	 * returned info holds the commit to write the index at, with this parent.
	 */
	public AdditionInfo prepareForAddition(CommitDescriptor commit) throws StorageException {
		byte[] commitName = BranchedStoreUtils.createCommitName(commit.getBranchName(), commit.getTimestamp());
		BranchCommitInfo existingCommit = BranchedStoreUtils.readCommit(commitName, indexRawStore);
		byte[] parentCommitName;
		if (existingCommit != null) {
			parentCommitName = existingCommit.getParentCommitName();
		} else {
			BranchCommitInfo newestOlder = BranchedStoreUtils.getNewestCommitBeforeOrAt(commit.getBranchName(),
					commit.getTimestamp(), indexRawStore);
			parentCommitName = null;
			if (newestOlder != null) {
				parentCommitName = newestOlder.getCommitName();
			}
		}

		List<CommitDescriptor> parents = new ArrayList<>();
		if (parentCommitName != null) {
			parents.add(toCommitDescriptor(parentCommitName));
		}
		return new AdditionInfo(new ParentedCommitDescriptor(commit, parents), existingCommit != null);
	}

	/**
	 * Completes adding the commit after its index data was written: a later commit of the branch that
	 * followed the new commit's parent now follows the new commit. If there are later commits, a
	 * rollback to the new commit is noted.
	 */
	public void completeAddition(AdditionInfo additionInfo) throws StorageException {
		ParentedCommitDescriptor commit = additionInfo.getArtificialWriteCommit();
		byte[] commitName = BranchedStoreUtils.createCommitName(commit.getBranchName(), commit.getTimestamp());
		if (BranchedStoreUtils.readCommit(commitName, indexRawStore) == null) {
			// Nothing was written for the commit, so the chain is unchanged.
			return;
		}
		if (additionInfo.isCommitExisting()) {
			noteRollbackIfLaterCommitsExist(commit);
			return;
		}

		byte[] parentName = null;
		if (commit.getFirstParentCommit() != null) {
			parentName = BranchedStoreUtils.createCommitName(commit.getFirstParentCommit().getBranchName(),
					commit.getFirstParentCommit().getTimestamp());
		}
		for (BranchCommitInfo child : findChildren(parentName, commit.getBranchName())) {
			if (child.getTimestamp() > commit.getTimestamp()) {
				BranchedStoreUtils.writeCommit(new BranchCommitInfo(child.getCommitName(), commitName,
						child.getTimestamp()), indexRawStore);
			}
		}
		noteRollbackIfLaterCommitsExist(commit);
	}

	/** Deletes the given commits (if they exist). */
	public void deleteCommits(Collection<CommitDescriptor> commits) throws StorageException {
		for (CommitDescriptor commit : commits) {
			deleteExistingCommit(commit);
		}
	}

	/**
	 * Deletes the given commit with its data. Its child commits follow its parent afterwards. Returns
	 * whether the commit existed.
	 */
	public boolean deleteExistingCommit(CommitDescriptor commit) throws StorageException {
		byte[] commitName = BranchedStoreUtils.createCommitName(commit.getBranchName(), commit.getTimestamp());
		BranchCommitInfo commitInfo = BranchedStoreUtils.readCommit(commitName, indexRawStore);
		if (commitInfo == null) {
			return false;
		}

		for (BranchCommitInfo child : findChildren(commitName, null)) {
			BranchedStoreUtils.writeCommit(new BranchCommitInfo(child.getCommitName(),
					commitInfo.getParentCommitName(), child.getTimestamp()), indexRawStore);
			// The child (e.g. the first commit of a branch started at the deleted commit) now
			// sees other data.
			rollbackTimestampByBranch.merge(BranchedStoreUtils.parseCommitName(child.getCommitName()).getFirst(),
					child.getTimestamp(), Math::min);
		}
		removeCommitData(commitName);
		noteRollbackIfLaterCommitsExist(commit);
		indexRawStore.remove(BranchedStoreUtils.createCommitKey(commitName));
		LOGGER.info("Deleted external upload commit " + commit);
		return true;
	}

	/**
	 * Removes the data entries of the commit. The keys are collected in a temporary store first, so
	 * that the index store is not changed while it is scanned.
	 */
	private void removeCommitData(byte[] commitName) throws StorageException {
		IStore keyStore = storeFactory.create();
		byte[] prefix = BranchCommitReadingStore.commitEntryKey(commitName, null);
		List<StorageException> failures = new ArrayList<>();
		indexRawStore.scanKeys(prefix, (key, value) -> {
			try {
				keyStore.put(key, new byte[0]);
			} catch (StorageException e) {
				failures.add(e);
			}
		});
		if (!failures.isEmpty()) {
			throw failures.get(0);
		}

		List<byte[]> batch = new ArrayList<>();
		keyStore.scanKeys(new byte[0], (key, value) -> batch.add(key));
		for (int start = 0; start < batch.size(); start += REMOVAL_BATCH_SIZE) {
			indexRawStore.remove(batch.subList(start, Math.min(batch.size(), start + REMOVAL_BATCH_SIZE)));
		}
		keyStore.removeByPrefix(new byte[0]);
	}

	/**
	 * Returns the commits whose parent is the given commit name (or that have no parent, for a
	 * <code>null</code> name). If a branch is given, only its commits are returned.
	 */
	private List<BranchCommitInfo> findChildren(byte[] parentCommitName, String branchName) throws StorageException {
		List<byte[]> commitKeys;
		if (branchName == null) {
			commitKeys = BranchedStoreUtils.getCommitKeys(indexRawStore);
		} else {
			commitKeys = BranchedStoreUtils.getCommitKeysForBranch(indexRawStore, branchName);
		}
		List<BranchCommitInfo> children = new ArrayList<>();
		for (byte[] commitKey : commitKeys) {
			BranchCommitInfo commit = BranchedStoreUtils
					.readCommit(BranchedStoreUtils.extractCommitNameFromCommitKey(commitKey), indexRawStore);
			if (commit != null && Arrays.equals(commit.getParentCommitName(), parentCommitName)) {
				children.add(commit);
			}
		}
		return children;
	}

	/** Notes a rollback to the commit if its branch has later commits. */
	private void noteRollbackIfLaterCommitsExist(CommitDescriptor commit) throws StorageException {
		for (byte[] commitKey : BranchedStoreUtils.getCommitKeysForBranch(indexRawStore, commit.getBranchName())) {
			if (BranchedStoreUtils.parseCommitKey(commitKey).getSecond() > commit.getTimestamp()) {
				rollbackTimestampByBranch.merge(commit.getBranchName(), commit.getTimestamp(), Math::min);
				return;
			}
		}
	}

	/**
	 * Schedules a rollback of the project's analysis to the earliest changed commit of each branch
	 * that has later commits. Returns whether a rollback was scheduled.
	 */
	public boolean scheduleRollbackIfNeeded(String projectName, StorageLayer storageLayer) throws StorageException {
		if (rollbackTimestampByBranch.isEmpty()) {
			return false;
		}
		// The rollback removes the data after each given commit, so the commit before the changed
		// one is given.
		List<CommitDescriptor> rollbackCommits = new ArrayList<>();
		rollbackTimestampByBranch.forEach(
				(branch, timestamp) -> rollbackCommits.add(new CommitDescriptor(branch, timestamp - 1)));
		String reason = "External upload changed before later commits";
		SchedulerCommunicator.scheduleExternalJob(storageLayer, new JobDescriptor(projectName, RollbackTrigger.class,
				new RollbackRequestedCommitDescriptor(rollbackCommits, reason), reason));
		LOGGER.info("Scheduled rollback of project " + projectName + " to " + rollbackTimestampByBranch);
		rollbackTimestampByBranch.clear();
		return true;
	}

	/** Returns the commit descriptor of the commit name. */
	private static CommitDescriptor toCommitDescriptor(byte[] commitName) {
		var branchAndTimestamp = BranchedStoreUtils.parseCommitName(commitName);
		return new CommitDescriptor(branchAndTimestamp.getFirst(), branchAndTimestamp.getSecond());
	}

	/** The state of a commit addition between preparation and completion. */
	public static class AdditionInfo {

		/** The commit to write the index at, with the commit it follows as parent. */
		private final ParentedCommitDescriptor artificialWriteCommit;

		/** Whether the commit already existed before the addition. */
		private final boolean commitExisting;

		/** Constructor. */
		private AdditionInfo(ParentedCommitDescriptor artificialWriteCommit, boolean commitExisting) {
			this.artificialWriteCommit = artificialWriteCommit;
			this.commitExisting = commitExisting;
		}

		/** Returns the commit to write the index at, with the commit it follows as parent. */
		public ParentedCommitDescriptor getArtificialWriteCommit() {
			return artificialWriteCommit;
		}

		/** Returns whether the commit already existed before the addition. */
		public boolean isCommitExisting() {
			return commitExisting;
		}
	}
}
