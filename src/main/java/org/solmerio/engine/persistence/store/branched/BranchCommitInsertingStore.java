package org.solmerio.engine.persistence.store.branched;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * View of a branched store that reads and writes one given commit. The commit entry is created
 * with the given parent when first written.
 */
public class BranchCommitInsertingStore extends BranchCommitReadingStore {

	/** The parent of the commit, or <code>null</code>. */
	private final byte[] parentCommitName;

	/** Constructor. */
	public BranchCommitInsertingStore(IStore rawStore, byte[] commitName, byte[] parentCommitName) {
		super(rawStore, commitName, null, null, commitName);
		this.parentCommitName = parentCommitName;
		this.explicitParentCommitName = parentCommitName;
	}

	/** Creates the commit entry with the parent given in the constructor. */
	@Override
	/* package */ void createCommit(byte[] commitName) throws StorageException {
		if (BranchedStoreUtils.readCommit(commitName, rawStore) != null) {
			return;
		}
		long timestamp = BranchedStoreUtils.parseCommitName(commitName).getSecond();
		BranchedStoreUtils.writeCommit(new BranchCommitInfo(commitName, parentCommitName, timestamp), rawStore);
	}
}
