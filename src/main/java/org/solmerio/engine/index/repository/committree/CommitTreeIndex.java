package org.solmerio.engine.index.repository.committree;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Stores the {@link CommitTree} of a repository (one index per repository, see
 * {@link #getIndexNameForRepository(String)}) together with additional data of the classes working on the tree.
 */
@Index(name = CommitTreeIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP })
public class CommitTreeIndex extends ProjectIndexWithDynamicNameBase implements IRollbackableIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "commit-tree";

	/** The key of the tree. */
	private static final String TREE_KEY = "tree";

	/** The prefix of the keys of additional data. */
	private static final String ADDITIONAL_DATA_PREFIX = "data:";

	/** Constructor. */
	public CommitTreeIndex(IStore store) {
		super(store);
	}

	/** Returns the name of the commit tree index of the repository with the given identifier. */
	public static String getIndexNameForRepository(String repositoryIdentifier) {
		return INDEX_NAME + "-" + repositoryIdentifier;
	}

	/** Loads the tree; returns a new empty tree if none has been stored yet. */
	public CommitTree loadTree() throws StorageException {
		byte[] bytes = store.getWithString(TREE_KEY);
		if (bytes == null) {
			return new CommitTree(this);
		}
		CommitTree tree = StorageUtils.deserialize(bytes);
		tree.initAfterDeserialization(this);
		return tree;
	}

	/** Stores the tree. */
	public void storeTree(CommitTree tree) throws StorageException {
		store.putWithString(TREE_KEY, StorageUtils.serialize(tree));
	}

	/** Returns the node of the revision in the stored tree, or {@code null}. */
	public CommitTreeNode getNode(CommitTreeRevision revision) throws StorageException {
		return (CommitTreeNode) loadTree().getNodeByRevision(revision);
	}

	/** Returns the additional data stored under the key, or {@code null}. */
	public Object getAdditionalData(String key) throws StorageException {
		byte[] bytes = store.getWithString(ADDITIONAL_DATA_PREFIX + key);
		if (bytes == null) {
			return null;
		}
		return StorageUtils.deserialize(bytes);
	}

	/** Stores additional data under the key. */
	public void storeAdditionalData(String key, Serializable data) throws StorageException {
		store.putWithString(ADDITIONAL_DATA_PREFIX + key, StorageUtils.serialize(data));
	}

	/**
	 * Removes the nodes of the given branches at or after the given timestamps from the stored tree (which keeps the
	 * nodes up to the timestamp it is given).
	 */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		CommitTree tree = loadTree();
		Map<String, Long> keptUpTo = new HashMap<>();
		timestampByBranch.forEach((branch, timestamp) -> keptUpTo.put(branch, timestamp - 1));
		tree.performRollback(keptUpTo);
		storeTree(tree);
	}
}
