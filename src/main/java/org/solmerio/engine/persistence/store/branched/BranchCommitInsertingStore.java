package org.solmerio.engine.persistence.store.branched;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * View of a branched store that reads and writes one given commit. The commit entry is created
 * with the given parent when first written.
 */
public class BranchCommitInsertingStore extends BranchCommitReadingStore {

	/** Constructor. */
	public BranchCommitInsertingStore(IStore rawStore, byte[] commitName, byte[] parentCommitName) {
		super(rawStore, commitName, null, null, commitName);
		this.explicitParentCommitName = parentCommitName;
	}

	/**
	 * Creates the commit entry with the parent given in the constructor, resolved to the newest commit of its branch
	 * at or before it, as not every store is written in every commit.
	 */
	@Override
	/* package */ void createCommit(byte[] commitName) throws StorageException {
		if (BranchedStoreUtils.readCommit(commitName, rawStore) != null) {
			return;
		}
		long timestamp = BranchedStoreUtils.parseCommitName(commitName).getSecond();
		BranchCommitInfo parentCommit = readExplicitParentCommit();
		BranchedStoreUtils.writeCommit(new BranchCommitInfo(commitName,
				parentCommit == null ? null : parentCommit.getCommitName(), timestamp), rawStore);
	}
}
