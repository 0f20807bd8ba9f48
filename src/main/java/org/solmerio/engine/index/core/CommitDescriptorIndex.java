package org.solmerio.engine.index.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Stores the commits of a project with their parent commits, and the name of the project's default
 * branch. Commits are kept per branch in timestamp order.
 */
@Index(name = CommitDescriptorIndex.INDEX_NAME)
public class CommitDescriptorIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "commit-descriptors";

	/** Key prefix of the commits. */
	private static final byte[] COMMIT_PREFIX = StringUtils.stringToBytes("c:");

	/** Key of the default branch name. */
	private static final String DEFAULT_BRANCH_KEY = "default-branch";

	/** The length of the timestamp at the end of a commit key. */
	private static final int TIMESTAMP_BYTES = Long.BYTES;

	/** Constructor. */
	public CommitDescriptorIndex(IStore store) {
		super(store);
	}

	/** Returns the default branch name, or null if not set. */
	public String getDefaultBranchName() throws StorageException {
		byte[] value = store.getWithString(DEFAULT_BRANCH_KEY);
		if (value == null) {
			return null;
		}
		return StringUtils.bytesToString(value);
	}

	/** Sets the default branch name. */
	public void setDefaultBranchName(String defaultBranchName) throws StorageException {
		store.putWithString(DEFAULT_BRANCH_KEY, StringUtils.stringToBytes(defaultBranchName));
	}

	/** Returns the key of the commit. */
	private static byte[] toKey(CommitDescriptor commit) {
		return concat(COMMIT_PREFIX, commit.toBranchTimestampKeyWithSeparator());
	}

	/** Returns the key prefix of all commits of the branch. */
	private static byte[] toBranchPrefix(String branchName) {
		byte[] key = toKey(new CommitDescriptor(branchName, 0));
		return Arrays.copyOf(key, key.length - TIMESTAMP_BYTES);
	}

	/** Concatenates two byte arrays. */
	private static byte[] concat(byte[] first, byte[] second) {
		byte[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	/** Stores the commit with its parents (replacing an earlier entry of the same commit). */
	public void addCommit(ParentedCommitDescriptor commit) throws StorageException {
		store.put(toKey(commit), StorageUtils.serialize(commit));
	}

	/** Returns the stored commit with its parents, or null if the commit is not stored. */
	public ParentedCommitDescriptor getCommit(CommitDescriptor commit) throws StorageException {
		return StorageUtils.deserialize(store.get(toKey(commit)));
	}

	/** Returns the stored commits for the given commits (null entries for unknown commits). */
	public List<ParentedCommitDescriptor> getCommits(List<? extends CommitDescriptor> commits)
			throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		for (CommitDescriptor commit : commits) {
			keys.add(toKey(commit));
		}
		return StorageUtils.deserializeValues(store.get(keys));
	}

	/** Returns the commits of the branch, oldest first. */
	public List<ParentedCommitDescriptor> getCommitsForBranch(String branchName) throws StorageException {
		return deserializeEntries(store.getEntriesStartingWith(toBranchPrefix(branchName)));
	}

	/** Returns the newest commit of the branch, if any. */
	public Optional<ParentedCommitDescriptor> getLatestCommitForBranch(String branchName) throws StorageException {
		List<ParentedCommitDescriptor> commits = getCommitsForBranch(branchName);
		if (commits.isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(commits.get(commits.size() - 1));
	}

	/** Returns all stored commits, ordered by branch and timestamp. */
	public List<ParentedCommitDescriptor> getAllCommits() throws StorageException {
		return deserializeEntries(store.getEntriesStartingWith(COMMIT_PREFIX));
	}

	/** Deserializes the values of the entries. */
	private static List<ParentedCommitDescriptor> deserializeEntries(PairList<byte[], byte[]> entries)
			throws StorageException {
		List<ParentedCommitDescriptor> result = new ArrayList<>();
		for (int i = 0; i < entries.size(); i++) {
			ParentedCommitDescriptor commit = StorageUtils.deserialize(entries.getSecond(i));
			result.add(commit);
		}
		return result;
	}

	/**
	 * Returns the newest stored commit on the history of the given commit (its branch, then the
	 * branches it was created from) with a timestamp at most the given commit's and at least the
	 * minimum timestamp.
	 */
	public Optional<CommitDescriptor> getFirstActualCommitBeforeOrAt(CommitDescriptor commit, long minTimestamp)
			throws StorageException {
		return findActualCommit(commit.getBranchName(), commit.getTimestamp(), minTimestamp, new HashSet<>());
	}

	/**
	 * Returns the newest stored commit on the history of the given commit with a timestamp before
	 * the given commit's and at least the minimum timestamp.
	 */
	public Optional<CommitDescriptor> getFirstActualCommitBefore(CommitDescriptor commit, long minTimestamp)
			throws StorageException {
		if (commit.getTimestamp() == Long.MIN_VALUE) {
			return Optional.empty();
		}
		return findActualCommit(commit.getBranchName(), commit.getTimestamp() - 1, minTimestamp, new HashSet<>());
	}

	/**
	 * Finds the newest stored commit of the branch with a timestamp in the given range; if the
	 * branch has none, continues on the branch its oldest commit came from.
	 */
	private Optional<CommitDescriptor> findActualCommit(String branchName, long maxTimestamp, long minTimestamp,
			Set<String> visitedBranches) throws StorageException {
		if (!visitedBranches.add(String.valueOf(branchName))) {
			return Optional.empty();
		}
		List<ParentedCommitDescriptor> commits = getCommitsForBranch(branchName);
		for (int i = commits.size() - 1; i >= 0; i--) {
			ParentedCommitDescriptor candidate = commits.get(i);
			if (candidate.getTimestamp() < minTimestamp) {
				return Optional.empty();
			}
			if (candidate.getTimestamp() <= maxTimestamp) {
				return Optional.of(new CommitDescriptor(candidate));
			}
		}
		if (commits.isEmpty() || commits.get(0).isStartCommit()) {
			return Optional.empty();
		}
		CommitDescriptor origin = commits.get(0).getFirstParentCommit();
		return findActualCommit(origin.getBranchName(), Math.min(maxTimestamp, origin.getTimestamp()), minTimestamp,
				visitedBranches);
	}

	/**
	 * Returns the commits reached from the given commit by following first parents, newest first,
	 * down to the given start timestamp.
	 */
	public List<CommitDescriptor> getCommitHistoryWithFirstParentCommits(CommitDescriptor end, long startTimestamp)
			throws StorageException {
		List<CommitDescriptor> result = new ArrayList<>();
		ParentedCommitDescriptor current = getCommit(end);
		Set<CommitDescriptor> visited = new HashSet<>();
		while (current != null && current.getTimestamp() >= startTimestamp && visited.add(current)) {
			result.add(new CommitDescriptor(current));
			if (current.isStartCommit()) {
				break;
			}
			current = getCommit(current.getFirstParentCommit());
		}
		return result;
	}

	/**
	 * Returns all commits reached from the given commit (the newest stored commit at or before it, e.g. for the
	 * head of a branch) by following all parents, newest first, down to the given start timestamp.
	 */
	public List<ParentedCommitDescriptor> getCommitHistory(CommitDescriptor end, long startTimestamp)
			throws StorageException {
		List<ParentedCommitDescriptor> result = new ArrayList<>();
		Set<CommitDescriptor> visited = new HashSet<>();
		Deque<CommitDescriptor> queue = new ArrayDeque<>();
		queue.add(getFirstActualCommitBeforeOrAt(end, startTimestamp).orElse(end));
		while (!queue.isEmpty()) {
			ParentedCommitDescriptor current = getCommit(queue.poll());
			if (current == null || current.getTimestamp() < startTimestamp) {
				continue;
			}
			CommitDescriptor plain = new CommitDescriptor(current);
			if (!visited.add(plain)) {
				continue;
			}
			result.add(current);
			queue.addAll(current.getParentCommits());
		}
		result.sort(CommitDescriptor.BY_TIMESTAMP_COMPARATOR.reversed());
		return result;
	}
}
