package com.melnevo.index.external.tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInsertingStore;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.lib.commons.collections.Pair;

/** Utilities for the raw branched stores of external upload indexes. */
public class ExternalAnalysisResultIndexUtils {

	/**
	 * Copies the data written at the given commit in the raw input store into the raw output store, at the same commit
	 * and with the commit's first parent as parent.
	 */
	public static void copyCommit(ParentedCommitDescriptor commit, IStore inputStore, IStore outputStore)
			throws StorageException {
		byte[] commitName = BranchedStoreUtils.createCommitName(commit.getBranchName(), commit.getTimestamp());
		byte[] parentName = null;
		CommitDescriptor parent = commit.getFirstParentCommit();
		if (parent != null) {
			parentName = BranchedStoreUtils.createCommitName(parent.getBranchName(), parent.getTimestamp());
		}
		byte[] prefix = BranchCommitReadingStore.commitEntryKey(commitName, null);
		List<Pair<byte[], byte[]>> entries = new ArrayList<>();
		inputStore.scan(prefix, (key, value) -> entries.add(new Pair<>(key, value)));
		IStore target = new BranchCommitInsertingStore(outputStore, commitName, parentName);
		for (Pair<byte[], byte[]> entry : entries) {
			byte[] key = Arrays.copyOfRange(entry.getFirst(), prefix.length, entry.getFirst().length);
			if (BranchCommitReadingStore.isTombStone(entry.getSecond())) {
				target.remove(key);
			} else {
				target.put(key, BranchCommitReadingStore.resolveDataReference(entry.getSecond(), inputStore));
			}
		}
	}
}
