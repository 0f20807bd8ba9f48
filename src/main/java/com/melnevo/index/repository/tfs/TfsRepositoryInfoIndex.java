package com.melnevo.index.repository.tfs;

import java.util.Collection;
import java.util.HashSet;
import java.util.OptionalInt;
import java.util.Set;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Stores information about a TFS repository that must survive between
 * synchronizations: the start and end revision resolved from the connector
 * configuration, the last scanned revision and the branches known at the last
 * scan.
 */
@Index(name = TfsRepositoryInfoIndex.INDEX_NAME)
public class TfsRepositoryInfoIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "tfs-repository-info";

	/** Key of the start revision. */
	private static final String START_REVISION_KEY = "start-revision";

	/** Key of the end revision. */
	private static final String END_REVISION_KEY = "end-revision";

	/** Key of the last scanned revision. */
	private static final String LAST_SCAN_REVISION_KEY = "last-scan-revision";

	/** Key of the known branches. */
	private static final String KNOWN_BRANCHES_KEY = "known-branches";

	/** Constructor. */
	public TfsRepositoryInfoIndex(IStore store) {
		super(store);
	}

	/** Returns the stored start revision, if any. */
	public OptionalInt getStartRevision() throws StorageException {
		return getRevision(START_REVISION_KEY);
	}

	/** Stores the start revision. */
	public void setStartRevision(Integer revision) throws StorageException {
		setRevision(START_REVISION_KEY, revision);
	}

	/** Returns the stored end revision, if any. */
	public OptionalInt getEndRevision() throws StorageException {
		return getRevision(END_REVISION_KEY);
	}

	/** Stores the end revision. */
	public void setEndRevision(Integer revision) throws StorageException {
		setRevision(END_REVISION_KEY, revision);
	}

	/** Returns the last scanned revision, if any. */
	public OptionalInt getLastScanRevision() throws StorageException {
		return getRevision(LAST_SCAN_REVISION_KEY);
	}

	/** Stores the last scanned revision. */
	public void setLastScanRevision(Integer revision) throws StorageException {
		setRevision(LAST_SCAN_REVISION_KEY, revision);
	}

	/** Returns the branches known at the last scan (empty if none were stored). */
	public Set<String> getKnownBranches() throws StorageException {
		HashSet<String> branches = StorageUtils.deserialize(store.getWithString(KNOWN_BRANCHES_KEY));
		if (branches == null) {
			return new HashSet<>();
		}
		return branches;
	}

	/** Replaces the known branches by the given ones. */
	public void setKnownBranches(Collection<String> branches) throws StorageException {
		store.putWithString(KNOWN_BRANCHES_KEY, StorageUtils.serialize(new HashSet<>(branches)));
	}

	/** Returns the revision stored under the key, if any. */
	private OptionalInt getRevision(String key) throws StorageException {
		Integer revision = StorageUtils.deserialize(store.getWithString(key));
		if (revision == null) {
			return OptionalInt.empty();
		}
		return OptionalInt.of(revision);
	}

	/** Stores the revision under the key; {@code null} removes the stored revision. */
	private void setRevision(String key, Integer revision) throws StorageException {
		if (revision == null) {
			store.removeWithString(key);
		} else {
			store.putWithString(key, StorageUtils.serialize(revision));
		}
	}
}
