package com.melnevo.index.repository.git;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.StringIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Stores for each branch of a Git repository the SHA1 of the commit the branch
 * points to. Keys are branch names (without {@code refs/heads/}), values are
 * commit SHA1s. The index lives in a branching layer, so older states of the
 * lookup stay readable. Each repository has its own index, see
 * {@link #createIndexName(String)}.
 */
@Index(name = GitBranchPointerIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class GitBranchPointerIndex extends StringIndex implements IProjectIndexWithDynamicName {

	/** The base name of the index. */
	public static final String INDEX_NAME = "git-branch-pointers";

	/** Constructor. */
	public GitBranchPointerIndex(IStore store) {
		super(store);
	}

	/** Returns the name of the index of the repository with the given identifier. */
	public static String createIndexName(String repositoryIdentifier) {
		return repositoryIdentifier + "-" + INDEX_NAME;
	}

	/**
	 * Replaces the stored lookup by the given one (commit SHA1 by branch name).
	 * Only changes are written: branches missing from the map are removed and
	 * branches whose commit changed (or that are new) are stored.
	 */
	public void storeBranchPointerLookup(Map<String, String> shaByBranchName) throws StorageException {
		Map<String, String> stored = getAllEntries().toMap();

		List<String> removedBranches = new ArrayList<>();
		for (String branchName : stored.keySet()) {
			if (!shaByBranchName.containsKey(branchName)) {
				removedBranches.add(branchName);
			}
		}
		if (!removedBranches.isEmpty()) {
			removeValues(removedBranches);
		}

		PairList<String, String> changedPointers = new PairList<>();
		for (Map.Entry<String, String> entry : shaByBranchName.entrySet()) {
			if (!entry.getValue().equals(stored.get(entry.getKey()))) {
				changedPointers.add(entry.getKey(), entry.getValue());
			}
		}
		if (!changedPointers.isEmpty()) {
			setValues(changedPointers);
		}
	}
}
