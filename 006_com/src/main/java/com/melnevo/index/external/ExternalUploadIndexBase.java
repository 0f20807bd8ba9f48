/*
 * Base for indexes that store external upload results and keep a serialized commit info object
 * under one fixed key. The instance methods read and write that object through the index's own
 * store. The static loaders read it directly from a raw branched store. They build each commit
 * entry key from a commit name plus COMMIT_KEY, and resolve deduplication references before
 * deserializing. COMMIT is the serializable type of that info.
 */
package com.melnevo.index.external;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for external upload result storage indexes.
 */
public abstract class ExternalUploadIndexBase<COMMIT extends Serializable> extends IndexBase implements IProjectIndex {

	/** Store key for the commit info. */
	public static final String COMMIT_KEY = "#-#commit#-#";

	protected ExternalUploadIndexBase(IStore store) {
		super(store);
	}

	/** Returns the commit info of this commit. */
	@SuppressWarnings("unchecked")
	public COMMIT getCommitInfo() throws StorageException {
		// The cast is unchecked, so the caller's COMMIT type must match the object that
		// setCommitInfo stored.
		return (COMMIT) StorageUtils.deserialize(store.getWithString(COMMIT_KEY));
	}

	/** Sets the commit info. */
	public void setCommitInfo(COMMIT commitInfo) throws StorageException {
		store.putWithString(COMMIT_KEY, StorageUtils.serialize(commitInfo));
	}

	/** Loads all the commit info from the given raw store. */
	public static <COMMIT> List<COMMIT> loadCommitInfos(IStore rawStore) throws StorageException {
		// Builds one commit entry key per commit key found in the raw store, then fetches all of
		// them with a single multi-key get.
		List<byte[]> commitKeys = BranchedStoreUtils.getCommitKeys(rawStore);

		List<byte[]> commitEntryKeys = CollectionUtils.map(commitKeys, key -> {
			byte[] commitName = BranchedStoreUtils.extractCommitNameFromCommitKey(key);
			return BranchCommitReadingStore.commitEntryKey(commitName, StringUtils.stringToBytes(COMMIT_KEY));
		});
		List<byte[]> values = rawStore.get(commitEntryKeys);
		// Stored values may be deduplication references. The list is deserialized right after this
		// call, so the call must replace them in place.
		BranchedStoreUtils.batchResolveDeduplicationReferences(rawStore, values);

		return CollectionUtils.mapWithException(values, value -> StorageUtils.deserialize(value));
	}

	/**
	 * Reads the info of one commit by deriving its commit name from the branch name and timestamp.
	 */
	public static <COMMIT> COMMIT loadCommitInfo(IStore rawStore, CommitDescriptor commit) throws StorageException {
		byte[] commitName = BranchedStoreUtils.createCommitName(commit.getBranchName(), commit.getTimestamp());
		byte[] commitEntryKey = BranchCommitReadingStore.commitEntryKey(commitName,
				StringUtils.stringToBytes(COMMIT_KEY));

		// Wraps the single value in a mutable list so the batch resolver can update it in place.
		List<byte[]> values = new ArrayList<>(Collections.singleton(rawStore.get(commitEntryKey)));
		BranchedStoreUtils.batchResolveDeduplicationReferences(rawStore, values);

		return StorageUtils.deserialize(values.get(0));
	}
}
