package org.solmerio.engine.index.repository.filesystem;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Branched cache of the files of a file system repository (one index per repository): the {@link FileSystemCacheEntry}
 * of each file by repository directory and path, and the change set of the revision written last.
 */
@Index(name = FileSystemCacheIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class FileSystemCacheIndex extends IndexBase implements IProjectIndexWithDynamicName {

	/** The name of the index. */
	public static final String INDEX_NAME = "fs-cache";

	/** Key of the change set. */
	private static final String CHANGE_SET_KEY = "#change-set#";

	/** Prefix of the keys of cache entries. */
	private static final String ENTRY_PREFIX = "entry:";

	/** Separates repository directory and path in keys. */
	private static final String PATH_SEPARATOR = "#!#";

	/** Constructor. */
	public FileSystemCacheIndex(IStore store) {
		super(store);
	}

	/** Returns the entries of all files of the repository directory. */
	public List<FileSystemCacheEntry> getFileSystemCacheEntries(String baseDirectory) throws StorageException {
		PairList<byte[], byte[]> entries = store.getEntriesStartingWith(makeKey(baseDirectory, ""));
		List<FileSystemCacheEntry> result = new ArrayList<>();
		for (int i = 0; i < entries.size(); i++) {
			FileSystemCacheEntry entry = StorageUtils.deserialize(entries.getSecond(i));
			result.add(entry);
		}
		return result;
	}

	/** Returns the entry of the file, or {@code null}. */
	public FileSystemCacheEntry getFileSystemCacheEntry(String baseDirectory, String path) throws StorageException {
		byte[] value = store.getWithString(makeKey(baseDirectory, path));
		if (value == null) {
			return null;
		}
		return StorageUtils.deserialize(value);
	}

	/** Stores the entry of the file. */
	public void setFileSystemCacheEntry(String baseDirectory, String path, FileSystemCacheEntry entry)
			throws StorageException {
		store.putWithString(makeKey(baseDirectory, path), StorageUtils.serialize(entry));
	}

	/** Removes the entry of the file. */
	public void removeFileSystemCacheEntry(String baseDirectory, String path) throws StorageException {
		store.removeWithString(makeKey(baseDirectory, path));
	}

	/** Stores the change set of the revision. */
	public void setChangeSet(RepositoryChangeSet changeSet) throws StorageException {
		store.putWithString(CHANGE_SET_KEY, StorageUtils.serialize(changeSet));
	}

	/** Returns the stored change set, or {@code null}. */
	public RepositoryChangeSet getChangeSet() throws StorageException {
		byte[] value = store.getWithString(CHANGE_SET_KEY);
		if (value == null) {
			return null;
		}
		return StorageUtils.deserialize(value);
	}

	/** Returns the key of the file in the repository directory (or the prefix of all its files for an empty path). */
	private static String makeKey(String baseDirectory, String path) {
		return ENTRY_PREFIX + baseDirectory + PATH_SEPARATOR + path;
	}
}
