package com.melnevo.index.repository.git;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Stores information about a Git repository that must survive between synchronizations: the branch name of each commit
 * as determined by the branch labeling, the previous default branch, a hash of the refs, the pre-start root node and
 * the times of maintenance operations.
 */
@Index(name = GitRepositoryInfoIndex.INDEX_NAME)
public class GitRepositoryInfoIndex extends IndexBase implements IProjectIndex, IRollbackableIndex {

	/** The base name of the index; each repository has its own index, see {@link #createIndexName(String)}. */
	public static final String INDEX_NAME = "git-repository-infos";

	/** Prefix of the keys that map commit names to branch names. */
	private static final String BRANCH_PREFIX = "branch#";

	/** Key of the previous default branch name. */
	private static final byte[] PREVIOUS_DEFAULT_BRANCH_KEY = toBytes("previous-default-branch");

	/** Key of the refs hash. */
	private static final byte[] REFS_HASH_KEY = toBytes("refs-hash");

	/** Key of the pre-start root node. */
	private static final byte[] PRE_START_ROOT_NODE_KEY = toBytes("pre-start-root-node");

	/** Key of the time of the last garbage collection. */
	private static final byte[] LAST_GC_KEY = toBytes("last-gc");

	/** Key of the time of the last commit tree expansion. */
	private static final byte[] LAST_EXPANSION_KEY = toBytes("last-commit-tree-expansion");

	/** Key of the flag whether the commit tree must be expanded. */
	private static final byte[] EXPANSION_NEEDED_KEY = toBytes("commit-tree-expansion-needed");

	/** Constructor. */
	public GitRepositoryInfoIndex(IStore store) {
		super(store);
	}

	/** Returns the name of the index of the repository with the given identifier. */
	public static String createIndexName(String repositoryIdentifier) {
		return repositoryIdentifier + "-" + INDEX_NAME;
	}

	/** Returns the branch name of each commit by commit name. */
	public Map<String, String> getBranchNamesByCommitName() throws StorageException {
		Map<String, String> result = new HashMap<>();
		byte[] prefix = toBytes(BRANCH_PREFIX);
		store.scan(prefix, (key, value) -> result.put(
				new String(key, prefix.length, key.length - prefix.length, StandardCharsets.UTF_8), fromBytes(value)));
		return result;
	}

	/** Stores the given branch names by commit name, in addition to the stored ones. */
	public void persistBranchNamesByCommitName(Map<String, String> branchNamesByCommitName) throws StorageException {
		PairList<byte[], byte[]> keysValues = new PairList<>(branchNamesByCommitName.size());
		branchNamesByCommitName.forEach(
				(commitName, branchName) -> keysValues.add(toBytes(BRANCH_PREFIX + commitName), toBytes(branchName)));
		store.put(keysValues);
	}

	/** Returns the default branch name of the last synchronization. */
	public Optional<String> getPreviousDefaultBranchName() throws StorageException {
		return Optional.ofNullable(store.get(PREVIOUS_DEFAULT_BRANCH_KEY)).map(GitRepositoryInfoIndex::fromBytes);
	}

	/** Stores the default branch name of the current synchronization. */
	public void setPreviousDefaultBranchName(String defaultBranchName) throws StorageException {
		store.put(PREVIOUS_DEFAULT_BRANCH_KEY, toBytes(defaultBranchName));
	}

	/** Returns the stored hash of the refs, {@code null} if there is none. */
	public byte[] getRefsHash() throws StorageException {
		return store.get(REFS_HASH_KEY);
	}

	/** Stores the hash of the refs. */
	public void setRefsHash(byte[] refsHash) throws StorageException {
		store.put(REFS_HASH_KEY, refsHash);
	}

	/** Returns the name of the pre-start root node. */
	public Optional<String> getPreStartRootNode() throws StorageException {
		return Optional.ofNullable(store.get(PRE_START_ROOT_NODE_KEY)).map(GitRepositoryInfoIndex::fromBytes);
	}

	/** Stores the name of the pre-start root node. */
	public void storePreStartRootNode(String nodeName) throws StorageException {
		store.put(PRE_START_ROOT_NODE_KEY, toBytes(nodeName));
	}

	/** Removes the pre-start root node. */
	public void removePreStartRootNode() throws StorageException {
		store.remove(PRE_START_ROOT_NODE_KEY);
	}

	/** Returns the time of the last garbage collection of the repository. */
	public Optional<Instant> getLastGarbageCollectionInstant() throws StorageException {
		return readInstant(LAST_GC_KEY);
	}

	/** Stores the time of the last garbage collection of the repository. */
	public void storeGarbageCollectionTimestamp(Instant instant) throws StorageException {
		writeInstant(LAST_GC_KEY, instant);
	}

	/** Returns the time of the last expansion of the commit tree. */
	public Optional<Instant> getLastCommitTreeExpansion() throws StorageException {
		return readInstant(LAST_EXPANSION_KEY);
	}

	/** Stores the time of the last expansion of the commit tree. */
	public void setLastCommitTreeExpansion(Instant instant) throws StorageException {
		writeInstant(LAST_EXPANSION_KEY, instant);
	}

	/** Returns whether the commit tree must be expanded. */
	public boolean isCommitTreeExpansionNeeded() throws StorageException {
		byte[] value = store.get(EXPANSION_NEEDED_KEY);
		return value != null && value.length > 0 && value[0] != 0;
	}

	/** Stores whether the commit tree must be expanded. */
	public void setCommitTreeExpansionNeeded(boolean expansionNeeded) throws StorageException {
		store.put(EXPANSION_NEEDED_KEY, new byte[] { (byte) (expansionNeeded ? 1 : 0) });
	}

	/**
	 * After a rollback of the commit tree, the tree must be expanded again, even if the repository's refs are those it
	 * was last compared with.
	 */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		store.remove(REFS_HASH_KEY);
		setCommitTreeExpansionNeeded(true);
	}

	/** Removes all stored information. */
	public void clearStore() throws StorageException {
		store.removeByPrefix(new byte[0]);
	}

	/** Reads an instant stored as epoch milliseconds. */
	private Optional<Instant> readInstant(byte[] key) throws StorageException {
		byte[] value = store.get(key);
		if (value == null) {
			return Optional.empty();
		}
		return Optional.of(Instant.ofEpochMilli(ByteBuffer.wrap(value).getLong()));
	}

	/** Stores an instant as epoch milliseconds. */
	private void writeInstant(byte[] key, Instant instant) throws StorageException {
		store.put(key, ByteBuffer.allocate(Long.BYTES).putLong(instant.toEpochMilli()).array());
	}

	/** Converts the given string to UTF-8 bytes. */
	private static byte[] toBytes(String string) {
		return string.getBytes(StandardCharsets.UTF_8);
	}

	/** Converts UTF-8 bytes to a string. */
	private static String fromBytes(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
