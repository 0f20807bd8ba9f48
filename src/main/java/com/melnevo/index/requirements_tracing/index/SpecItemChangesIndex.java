/*
 * Keeps a serialized list of change entries for each commit in the project store, keyed by the
 * commit's branch-timestamp key. addChangedFiles groups incoming entries by commit, appends each
 * group to what getChangedFiles already returns for that commit, and writes all merged lists in
 * one batched put.
 */
package com.melnevo.index.requirements_tracing.index;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.repository.RepositoryChangeEntry;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/** Stores the changed spec item paths of the commits of a requirements management connector, by commit. */
@Index(name = SpecItemChangesIndex.INDEX_NAME)
public class SpecItemChangesIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "single-specitemchanges";

	/** Constructor. */
	public SpecItemChangesIndex(IStore store) {
		super(store);
	}

	/** Adds the changes to those stored for their commits. */
	public void addChangedFiles(List<RepositoryChangeEntry> changes) throws StorageException {
		// Grouping first means each commit is read and rewritten once, even when its entries are
		// scattered through the input.
		ListMap<CommitDescriptor, RepositoryChangeEntry> changesByCommit = new ListMap<>();
		for (RepositoryChangeEntry change : changes) {
			changesByCommit.add(change.getCommit(), change);
		}
		PairList<byte[], byte[]> keysAndValues = new PairList<>();
		for (CommitDescriptor commit : changesByCommit.getKeys()) {
			// Appending to the stored list makes repeated calls accumulate rather than overwrite,
			// and duplicate entries are kept.
			ArrayList<RepositoryChangeEntry> commitChanges = getChangedFiles(commit);
			commitChanges.addAll(changesByCommit.getCollection(commit));
			keysAndValues.add(commit.toBranchTimestampKeyWithSeparator(), StorageUtils.serialize(commitChanges));
		}
		// A single put covers every commit, so empty input puts an empty batch.
		store.put(keysAndValues);
	}

	/** Returns the changes stored for the commit. */
	public ArrayList<RepositoryChangeEntry> getChangedFiles(CommitDescriptor commit) throws StorageException {
		byte[] value = store.get(commit.toBranchTimestampKeyWithSeparator());
		// A commit with nothing stored yields a new mutable list, which addChangedFiles relies on
		// to append.
		if (value == null) {
			return new ArrayList<>();
		}
		return StorageUtils.deserialize(value);
	}
}
