package org.solmerio.engine.index.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.Pair;

/** Utilities for reading the history kept in the raw stores of branched indexes. */
public class HistoryUtils {

	/** Returns the commits of the raw branched store (with their parents in the store), ordered by branch and time. */
	public static List<ParentedCommitDescriptor> extractCommitDescriptorsFromRawBranchedStore(IStore rawStore)
			throws StorageException {
		return toCommitDescriptors(BranchedStoreUtils.getCommitKeys(rawStore), rawStore);
	}

	/** Returns the commits of the branch in the raw branched store (with their parents in the store), ordered by time. */
	public static List<ParentedCommitDescriptor> extractCommitDescriptorsFromRawBranchedStore(IStore rawStore,
			String branchName) throws StorageException {
		return toCommitDescriptors(BranchedStoreUtils.getCommitKeysForBranch(rawStore, branchName), rawStore);
	}

	/** Converts commit entry keys into commit descriptors with the parent commit recorded in the store. */
	private static List<ParentedCommitDescriptor> toCommitDescriptors(List<byte[]> commitKeys, IStore rawStore)
			throws StorageException {
		List<ParentedCommitDescriptor> result = new ArrayList<>();
		for (byte[] commitKey : commitKeys) {
			byte[] commitName = BranchedStoreUtils.extractCommitNameFromCommitKey(commitKey);
			Pair<String, Long> branchAndTimestamp = BranchedStoreUtils.parseCommitName(commitName);
			CommitDescriptor commit = new CommitDescriptor(branchAndTimestamp.getFirst(), branchAndTimestamp.getSecond());
			List<CommitDescriptor> parents = new ArrayList<>();
			BranchCommitInfo commitInfo = BranchedStoreUtils.readCommit(commitName, rawStore);
			if (commitInfo != null && commitInfo.getParentCommitName() != null) {
				Pair<String, Long> parent = BranchedStoreUtils.parseCommitName(commitInfo.getParentCommitName());
				parents.add(new CommitDescriptor(parent.getFirst(), parent.getSecond()));
			}
			result.add(new ParentedCommitDescriptor(commit, parents));
		}
		return result;
	}

	/**
	 * Returns the changes of the element recorded in the raw store of an element history index, newest first: the
	 * distinct entries valid at the commits of the first-parent history of the end commit down to the start
	 * timestamp.
	 */
	public static List<ElementHistoryEntry> getEntryHistory(String uniformPath, CommitDescriptor endCommit,
			long startTimestamp, CommitDescriptorIndex commitDescriptorIndex, IStore rawStore, SchemaEntry schemaEntry)
			throws StorageException {
		IStore valueStore = rawStore;
		if (schemaEntry != null && schemaEntry.usesOption(EStorageOption.COMPRESSED)
				&& !(rawStore instanceof CompressingStore)) {
			valueStore = new CompressingStore(rawStore);
		}
		byte[] key = ConvenientStore.stringToBytes(uniformPath);
		List<ElementHistoryEntry> result = new ArrayList<>();
		Set<CommitDescriptor> seenChanges = new HashSet<>();
		for (CommitDescriptor commit : commitDescriptorIndex.getCommitHistoryWithFirstParentCommits(endCommit,
				startTimestamp)) {
			IStore storeAtCommit = new BranchCommitReadingStore(valueStore,
					HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
			byte[] value = storeAtCommit.get(key);
			if (value == null) {
				continue;
			}
			ElementHistoryEntry entry = StorageUtils.deserialize(value);
			if (entry.getTimestamp() >= startTimestamp && seenChanges.add(entry.getCommit())) {
				result.add(entry);
			}
		}
		Collections.sort(result, Collections.reverseOrder());
		return result;
	}
}
