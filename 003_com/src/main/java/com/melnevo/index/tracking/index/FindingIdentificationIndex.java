package com.melnevo.index.tracking.index;

import com.melnevo.index.tracking.algorithm.EFindingIdentificationCriterion;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.util.Arrays;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ByteArrayWrapper;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An index used to store {@link TrackedFinding findings} for a branch by
 * quality criteria to quickly find an ID for {@link TrackedFinding findings} in
 * subsequent commits.
 */
@Index(name = FindingIdentificationIndex.INDEX_NAME, options = { EStorageOption.COMMIT_ISOLATED,
		EStorageOption.BACKUP, EStorageOption.NO_ROLLBACK })
public class FindingIdentificationIndex extends IndexBase implements IProjectIndex {

	/** This index's name. */
	public static final String INDEX_NAME = "finding-identification";

	/**
	 * Content bytes of the marker. Since our keys carry enough information, we
	 * only need something minimal for our values.
	 */
	private static final byte[] MARKER = new byte[] { 1 };

	/**
	 * Creates a new index backed by the given store.
	 */
	public FindingIdentificationIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the list of {@link TrackedFinding} ids that were seen for the given
	 * value.
	 */
	public List<String> getFindingIdsForCriterionValue(EFindingIdentificationCriterion criterion, String criterionValue)
			throws StorageException {
		// The prefix is the criterion's key prefix followed by the 16-byte MD5 of the value. Every
		// key written by createKey for this criterion and value starts with it.
		byte[] prefix = ByteArrayUtils.concat(
				criterion.getKeyPrefix(),
				Digester.createBinaryMD5Digest(StringUtils.stringToBytes(criterionValue)));

		List<String> result = new ArrayList<>();
		// Whatever follows the prefix is the binary finding id. It is hex-encoded back, so a
		// 16-byte id becomes 32 hex characters.
		store.scanKeys(prefix,
				(key, value) -> result.add(
						StringUtils.encodeAsHex(Arrays.copyOfRange(key, prefix.length, key.length))));
		return result;
	}

	/**
	 * Returns, for each of the given criterion and value keys (see {@link #createKey(EFindingIdentificationCriterion,
	 * String)}), the list of {@link TrackedFinding} ids that were seen for that criterion and value. The result lists
	 * are in the order of the keys; a key without any ids yields an empty list.
	 */
	public List<List<String>> getFindingIdsForCriterionValues(List<byte[]> criterionAndValueKeys)
			throws StorageException {
		List<List<String>> result = new ArrayList<>();
		for (byte[] prefix : criterionAndValueKeys) {
			List<String> findingIds = new ArrayList<>();
			// Whatever follows the criterion and value prefix is the binary finding id.
			store.scanKeys(prefix,
					(key, value) -> findingIds.add(
							StringUtils.encodeAsHex(Arrays.copyOfRange(key, prefix.length, key.length))));
			result.add(findingIds);
		}
		return result;
	}

	/**
	 * Persists the given finding characteristics: for each criterion and value key (see
	 * {@link #createKey(EFindingIdentificationCriterion, String)}) the binary ids of the findings that have this
	 * characteristic. Characteristics stored before are kept.
	 */
	public void mergeCharacteristics(SetMap<ByteArrayWrapper, ByteArrayWrapper> keysAndBinaryFindingIds)
			throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		for (Map.Entry<ByteArrayWrapper, Set<ByteArrayWrapper>> keyAndFindingIds : keysAndBinaryFindingIds) {
			for (ByteArrayWrapper binaryFindingId : keyAndFindingIds.getValue()) {
				keys.add(ByteArrayUtils.concat(keyAndFindingIds.getKey().getBytes(), binaryFindingId.getBytes()));
			}
		}
		persistCharacteristics(keys);
	}

	/** Persist finding characteristics */
	public void persistCharacteristics(List<byte[]> keys) throws StorageException {
		PairList<byte[], byte[]> keysValues = new PairList<>();
		for (byte[] key : keys) {
			// The value carries no data. Writing an existing key again only rewrites the same
			// marker.
			keysValues.add(key, MARKER);
		}
		this.store.put(keysValues);
	}

	/**
	 * Creates the key for the given criterion and value without a finding id, i.e. the common prefix of the storage
	 * keys of all findings that have this value for the criterion.
	 */
	public static byte[] createKey(EFindingIdentificationCriterion criterion, String criterionValue) {
		return ByteArrayUtils.concat(criterion.getKeyPrefix(),
				Digester.createBinaryMD5Digest(StringUtils.stringToBytes(criterionValue)));
	}

	/** Create the storage key from the given parameters. */
	public static byte[] createKey(byte[] binaryFindingId, EFindingIdentificationCriterion criterion,
			String criterionValue) {
		// The finding id must come last and the prefix layout must match
		// getFindingIdsForCriterionValue, or the prefix scan finds nothing.
		return ByteArrayUtils.concat(
				criterion.getKeyPrefix(),
				Digester.createBinaryMD5Digest(StringUtils.stringToBytes(criterionValue)),
				binaryFindingId);
	}
}
