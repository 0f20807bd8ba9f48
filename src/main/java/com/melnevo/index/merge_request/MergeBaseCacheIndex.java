package com.melnevo.index.merge_request;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Caches resolved {@link MergeBaseInfo merge bases} of pairs of source and target commits, so that they can be
 * referenced by a key in later requests.
 */
@Index(name = MergeBaseCacheIndex.INDEX_NAME)
public class MergeBaseCacheIndex extends SerializationBasedValueIndexBase<MergeBaseInfo> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "merge-base-cache";

	/** Constructor. */
	public MergeBaseCacheIndex(IStore store) {
		super(store);
	}

	/** Stores the given merge base info of the given source and target commits and returns its key. */
	public String insertMergeParentInfoFor(MergeBaseInfo mergeBaseInfo, CommitDescriptor sourceCommit,
			CommitDescriptor targetCommit) throws StorageException {
		String key = createKey(sourceCommit, targetCommit);
		setValue(key, mergeBaseInfo);
		return key;
	}

	/** Returns the key of the given source and target commits. */
	private static String createKey(CommitDescriptor sourceCommit, CommitDescriptor targetCommit) {
		return sourceCommit.getBranchName() + "@" + sourceCommit.getTimestamp() + "->" + targetCommit.getBranchName()
				+ "@" + targetCommit.getTimestamp();
	}
}
