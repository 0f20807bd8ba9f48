package com.melnevo.index.repository.tfs;

import java.util.Locale;

import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.StringIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Remembers the casing of paths in a case-insensitive repository (TFS). The
 * first casing registered for a path is used for all later occurrences of the
 * path, whatever casing they have. Keys are the lower-cased paths, values the
 * registered casing.
 */
@Index(name = UniformPathCasingIndex.INDEX_NAME)
public class UniformPathCasingIndex extends StringIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "tfs-uniform-path-casing";

	/** Constructor. */
	public UniformPathCasingIndex(IStore store) {
		super(store);
	}

	/**
	 * Registers the casing of the path, unless a casing is already registered for
	 * it.
	 */
	public void addPath(String casedPath) throws StorageException {
		String key = toKey(casedPath);
		if (getValue(key) == null) {
			setValue(key, casedPath);
		}
	}

	/**
	 * Returns the registered casing of the path, or the path as given if none is
	 * registered yet.
	 *
	 * @param changeType the kind of change the path is used for, or {@code null}
	 *                   if unknown. The registered casing wins for every kind of
	 *                   change, so this does not influence the result.
	 */
	public String getCasedPath(String path, ERepositoryChangeType changeType) throws StorageException {
		String casedPath = getValue(toKey(path));
		if (casedPath == null) {
			return path;
		}
		return casedPath;
	}

	/** Returns the case-insensitive key of the path. */
	private static String toKey(String path) {
		return path.toLowerCase(Locale.ROOT);
	}
}
