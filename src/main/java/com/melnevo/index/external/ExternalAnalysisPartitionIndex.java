package com.melnevo.index.external;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Stores the partitions of external analysis results of a project (of all its branches) that contain test coverage.
 * Partition names are part of storage keys of other indexes (separated by {@value #PARTITION_SEPARATOR}), so they are
 * validated with {@link #validatePartitionName(String)}.
 */
@Index(name = ExternalAnalysisPartitionIndex.INDEX_NAME)
public class ExternalAnalysisPartitionIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "external-analysis-partitions";

	/** The separator between partition and path in keys of other indexes; not allowed in partition names. */
	private static final String PARTITION_SEPARATOR = "##";

	/** Prefix of the keys of partitions containing test coverage. */
	private static final String COVERAGE_PREFIX = "coverage:";

	/** Constructor. */
	public ExternalAnalysisPartitionIndex(IStore store) {
		super(store);
	}

	/**
	 * Checks that the given partition name is valid: not empty, without leading or trailing whitespace, without line
	 * breaks or control characters and without the separator {@value #PARTITION_SEPARATOR}.
	 *
	 * @throws StorageException
	 *             if the name is not valid
	 */
	public static void validatePartitionName(String partition) throws StorageException {
		if (partition == null || partition.isEmpty()) {
			throw new StorageException("The partition name must not be empty.");
		}
		if (!partition.equals(partition.trim())) {
			throw new StorageException(
					"The partition name '" + partition + "' must not start or end with whitespace.");
		}
		if (partition.contains(PARTITION_SEPARATOR)) {
			throw new StorageException(
					"The partition name '" + partition + "' must not contain '" + PARTITION_SEPARATOR + "'.");
		}
		for (int i = 0; i < partition.length(); i++) {
			if (Character.isISOControl(partition.charAt(i))) {
				throw new StorageException("The partition name '" + partition + "' contains a control character.");
			}
		}
	}

	/** Records that the given partition contains test coverage. */
	public void addCoveragePartition(String partition) throws StorageException {
		store.putWithString(COVERAGE_PREFIX + partition, StorageUtils.serialize(partition));
	}

	/** Returns the names of the partitions that contain test coverage, sorted. */
	public List<String> getCoveragePartitions() throws StorageException {
		List<String> partitions = new ArrayList<>();
		for (String key : store.getEntriesStartingWith(COVERAGE_PREFIX).extractFirstList().stream()
				.map(ConvenientStore::bytesToString).toList()) {
			partitions.add(key.substring(COVERAGE_PREFIX.length()));
		}
		partitions.sort(null);
		return partitions;
	}
}
