package org.solmerio.engine.index.repository;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index of the files changed by each commit ({@link RepositoryLogFileEntry}). The key of an entry is the commit (see
 * {@link CommitDescriptor#toBranchTimestampKeyWithSeparator()}), the {@link CommitDescriptor#SEPARATOR} and the uniform
 * path, so the entries of a commit can be read by prefix.
 */
@Index(name = RepositoryLogFileIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP })
public class RepositoryLogFileIndex extends IndexBase implements IProjectIndex, IRollbackableIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "repository-log-files";

	/** Constructor. */
	public RepositoryLogFileIndex(IStore store) {
		super(store);
	}

	/** Stores the entries. */
	public void setEntries(List<RepositoryLogFileEntry> entries) throws StorageException {
		PairList<byte[], byte[]> keysAndValues = new PairList<>();
		for (RepositoryLogFileEntry entry : entries) {
			keysAndValues.add(makeKey(entry.getCommit(), entry.getUniformPath()), StorageUtils.serialize(entry));
		}
		store.put(keysAndValues);
	}

	/** Returns the entries of the commit, ordered by path. */
	public List<RepositoryLogFileEntry> getEntriesByCommit(CommitDescriptor commit) throws StorageException {
		return getEntriesByCommitAndPath(commit, "");
	}

	/** Returns the entries of the commit whose path starts with the given prefix, ordered by path. */
	public List<RepositoryLogFileEntry> getEntriesByCommitAndPath(CommitDescriptor commit, String pathPrefix)
			throws StorageException {
		List<byte[]> values = Collections.synchronizedList(new ArrayList<>());
		List<byte[]> keys = Collections.synchronizedList(new ArrayList<>());
		store.scan(makeKey(commit, pathPrefix), (key, value) -> {
			synchronized (keys) {
				keys.add(key);
				values.add(value);
			}
		});
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < keys.size(); i++) {
			order.add(i);
		}
		order.sort((first, second) -> Arrays.compareUnsigned(keys.get(first), keys.get(second)));
		List<RepositoryLogFileEntry> result = new ArrayList<>(order.size());
		for (int index : order) {
			result.add(StorageUtils.deserialize(values.get(index)));
		}
		return result;
	}

	/** Returns the entries of all the commits, commit by commit. */
	public List<RepositoryLogFileEntry> getEntriesByCommits(List<? extends CommitDescriptor> commits)
			throws StorageException {
		return getEntriesByCommitsAndPath(commits, "");
	}

	/** Returns the entries of all the commits whose path starts with the given prefix, commit by commit. */
	public List<RepositoryLogFileEntry> getEntriesByCommitsAndPath(List<? extends CommitDescriptor> commits,
			String pathPrefix) throws StorageException {
		List<RepositoryLogFileEntry> result = new ArrayList<>();
		for (CommitDescriptor commit : commits) {
			result.addAll(getEntriesByCommitAndPath(commit, pathPrefix));
		}
		return result;
	}

	/** Returns those of the commits that changed a file whose path starts with one of the given paths. */
	public Set<CommitDescriptor> getCommitsWithEntriesAtPaths(List<CommitDescriptor> commits, List<String> paths)
			throws StorageException {
		Set<CommitDescriptor> result = new HashSet<>();
		for (CommitDescriptor commit : commits) {
			for (String path : paths) {
				if (!getEntriesByCommitAndPath(commit, path).isEmpty()) {
					result.add(commit);
					break;
				}
			}
		}
		return result;
	}

	/** Removes the entries of each given branch at or after the branch's timestamp. */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		List<byte[]> keysToRemove = Collections.synchronizedList(new ArrayList<>());
		store.scanKeys(null, null, (key, value) -> {
			CommitDescriptor commit = extractCommit(key);
			Long rollbackTimestamp = timestampByBranch.get(commit.getBranchName());
			if (rollbackTimestamp != null && commit.getTimestamp() >= rollbackTimestamp) {
				keysToRemove.add(key);
			}
		});
		store.remove(new ArrayList<>(keysToRemove));
	}

	/** Returns the key of the path at the commit (also usable as prefix). */
	private static byte[] makeKey(CommitDescriptor commit, String path) {
		byte[] commitKey = commit.toBranchTimestampKeyWithSeparator();
		byte[] pathBytes = path.getBytes(StandardCharsets.UTF_8);
		byte[] key = Arrays.copyOf(commitKey, commitKey.length + CommitDescriptor.SEPARATOR.length + pathBytes.length);
		System.arraycopy(CommitDescriptor.SEPARATOR, 0, key, commitKey.length, CommitDescriptor.SEPARATOR.length);
		System.arraycopy(pathBytes, 0, key, commitKey.length + CommitDescriptor.SEPARATOR.length, pathBytes.length);
		return key;
	}

	/** Extracts the commit from a key: the branch up to the first separator and the following timestamp. */
	private static CommitDescriptor extractCommit(byte[] key) {
		int separatorIndex = 0;
		while (key[separatorIndex] != CommitDescriptor.SEPARATOR[0]) {
			separatorIndex++;
		}
		int commitKeyLength = separatorIndex + CommitDescriptor.SEPARATOR.length + Long.BYTES;
		return CommitDescriptor.fromBranchTimestampKeyWithSeparator(Arrays.copyOf(key, commitKeyLength));
	}
}
