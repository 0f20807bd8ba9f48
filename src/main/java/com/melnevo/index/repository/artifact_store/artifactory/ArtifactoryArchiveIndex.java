package com.melnevo.index.repository.artifact_store.artifactory;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.OptionalLong;
import java.util.Set;

import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Stores, for one Artifactory connector of a project, the times of the last
 * scan and of the last full scan of the Artifactory repository, from which the
 * next scan decides whether to scan everything or only the changes.
 */
@Index(name = ArtifactoryArchiveIndex.INDEX_NAME)
public class ArtifactoryArchiveIndex extends IndexBase implements IProjectIndexWithDynamicName {

	/** The base name of the index. */
	public static final String INDEX_NAME = "artifactory-archives";

	/** Key of the time of the last scan. */
	private static final byte[] LAST_SCAN_KEY = "last-scan".getBytes(StandardCharsets.UTF_8);

	/** Key of the time of the last full scan. */
	private static final byte[] LAST_FULL_SCAN_KEY = "last-full-scan".getBytes(StandardCharsets.UTF_8);

	/** Prefix of the keys of the processing information of an archive revision. */
	private static final String REVISION_KEY_PREFIX = "revision:";

	/** Returns the name of the archive index of the connector with the given identifier. */
	public static String createIndexName(String connectorIdentifier) {
		return connectorIdentifier + "-" + INDEX_NAME;
	}

	/** Removes the processing information stored for the given archive revisions. */
	public void removeArchiveProcessingInformationForRevisions(Set<CommitTreeRevision> revisions)
			throws StorageException {
		store.remove(revisions.stream().map(revision -> (REVISION_KEY_PREFIX + revision.getBranchName() + "@"
				+ revision.getRevision()).getBytes(StandardCharsets.UTF_8)).toList());
	}

	/** Constructor. */
	public ArtifactoryArchiveIndex(IStore store) {
		super(store);
	}

	/** Returns the time (milliseconds) of the last scan, if any. */
	public OptionalLong getLastScanTimestamp() throws StorageException {
		return readTimestamp(LAST_SCAN_KEY);
	}

	/** Returns the time (milliseconds) of the last full scan, if any. */
	public OptionalLong getLastFullScanTimestamp() throws StorageException {
		return readTimestamp(LAST_FULL_SCAN_KEY);
	}

	/**
	 * Stores the time of the last scan; for a full scan also as the time of the
	 * last full scan.
	 */
	public void setLastScanTimestamp(long timestamp, boolean isFullScan) throws StorageException {
		byte[] value = ByteBuffer.allocate(Long.BYTES).putLong(timestamp).array();
		store.put(LAST_SCAN_KEY, value);
		if (isFullScan) {
			store.put(LAST_FULL_SCAN_KEY, value);
		}
	}

	/** Reads a timestamp stored under the given key. */
	private OptionalLong readTimestamp(byte[] key) throws StorageException {
		byte[] value = store.get(key);
		if (value == null) {
			return OptionalLong.empty();
		}
		return OptionalLong.of(ByteBuffer.wrap(value).getLong());
	}
}
