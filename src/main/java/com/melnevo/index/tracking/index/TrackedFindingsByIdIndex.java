package com.melnevo.index.tracking.index;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Stores tracked findings by their finding id, including findings that were removed (with their death commit), so
 * that findings can still be looked up by id after they disappeared.
 */
@Index(name = TrackedFindingsByIdIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class TrackedFindingsByIdIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "tracked-findings-by-id";

	/** Constructor. */
	public TrackedFindingsByIdIndex(IStore store) {
		super(store);
	}

	/** Returns the finding with the given id, or {@code null} if there is none. */
	public TrackedFinding getValue(String findingId) throws StorageException {
		return deserialize(store.get(toKey(findingId)));
	}

	/** Returns the findings with the given ids in the same order, with {@code null} for unknown ids. */
	public List<TrackedFinding> getValues(List<String> findingIds) throws StorageException {
		List<byte[]> keys = new ArrayList<>(findingIds.size());
		for (String findingId : findingIds) {
			keys.add(toKey(findingId));
		}
		List<byte[]> values = store.get(keys);
		List<TrackedFinding> result = new ArrayList<>(values.size());
		for (byte[] value : values) {
			result.add(deserialize(value));
		}
		return result;
	}

	/** Removes the findings with the given ids. */
	public void removeValues(Collection<String> findingIds) throws StorageException {
		List<byte[]> keys = new ArrayList<>(findingIds.size());
		for (String findingId : findingIds) {
			keys.add(toKey(findingId));
		}
		store.remove(keys);
	}

	/** Stores the given findings by their id, replacing stored findings with the same id. */
	public void insertOrUpdateFindings(Collection<TrackedFinding> findings) throws StorageException {
		PairList<byte[], byte[]> keysValues = new PairList<>(findings.size());
		for (TrackedFinding finding : findings) {
			keysValues.add(toKey(finding.getId()), SerializationUtils.serialize(finding));
		}
		store.put(keysValues);
	}

	/**
	 * Sets the death commit of each given finding to the one of the stored finding with the same id. Findings that
	 * are not stored stay unchanged.
	 */
	public void updateDeathCommits(List<TrackedFinding> findings) throws StorageException {
		List<String> findingIds = new ArrayList<>(findings.size());
		for (TrackedFinding finding : findings) {
			findingIds.add(finding.getId());
		}
		List<TrackedFinding> storedFindings = getValues(findingIds);
		for (int i = 0; i < findings.size(); i++) {
			TrackedFinding storedFinding = storedFindings.get(i);
			if (storedFinding != null) {
				findings.get(i).setDeathCommit(storedFinding.getDeathCommit());
			}
		}
	}

	/** Returns the store key for the given finding id. */
	private static byte[] toKey(String findingId) {
		return findingId.getBytes(StandardCharsets.UTF_8);
	}

	/** Deserializes a stored finding, {@code null} for a missing value. */
	private static TrackedFinding deserialize(byte[] value) {
		if (value == null) {
			return null;
		}
		return SerializationUtils.deserialize(value);
	}
}
