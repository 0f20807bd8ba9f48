package org.solmerio.engine.index.findings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Base class for indexes of the findings of each file, per partition (the producer of the findings, e.g. the checks
 * or an external upload) and uniform path.
 */
public abstract class FindingsIndexBase extends PartitionIndexBase implements IProjectIndex {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Constructor. */
	protected FindingsIndexBase(IStore store) {
		super(store);
	}

	/**
	 * Stores the findings (by uniform path) in the partition, replacing the findings stored for those paths. Each
	 * finding gets the assessment of its type in the schema; findings whose type the schema does not describe are
	 * stored as well, but logged.
	 */
	public void setFindings(String partition, PairList<String, ArrayList<IndexFinding>> findings,
			Map<String, FindingTypeDescription> findingsSchema) throws StorageException {
		PairList<String, byte[]> keysAndValues = new PairList<>();
		for (int i = 0; i < findings.size(); i++) {
			for (IndexFinding finding : findings.getSecond(i)) {
				FindingTypeDescription type = findingsSchema.get(finding.getTypeId());
				if (type == null) {
					LOGGER.debug("Storing finding of undescribed type " + finding.getTypeId());
				} else {
					finding.setAssessment(type.getAssessment());
				}
			}
			keysAndValues.add(makeKey(partition, findings.getFirst(i)), StorageUtils.serialize(findings.getSecond(i)));
		}
		store.putWithStrings(keysAndValues);
	}

	/** Removes the findings of the uniform paths in the partition. */
	public void removeFindings(String partition, List<String> uniformPaths) throws StorageException {
		store.removeWithStrings(makeKeys(partition, uniformPaths));
	}

	/** Returns the findings of the uniform paths in the partition, in their order ({@code null} for paths without). */
	public List<ArrayList<IndexFinding>> getFindingsForUniformPath(String partition, List<UniformPath> uniformPaths)
			throws StorageException {
		return StorageUtils.deserializeValues(store.getWithStrings(makeKeysForUniformPaths(partition, uniformPaths)));
	}

	/** Returns the findings of the partition by uniform path. */
	public PairList<String, ArrayList<IndexFinding>> getFindingsInPartition(String partition)
			throws StorageException {
		return readEntries(makePartitionKeyPrefix(partition));
	}

	/** Returns the findings of all partitions by uniform path. */
	public PairList<String, ArrayList<IndexFinding>> getAllFindings() throws StorageException {
		return readEntries("");
	}

	/** Reads the findings of all keys with the prefix (skipping entries that are not findings). */
	private PairList<String, ArrayList<IndexFinding>> readEntries(String keyPrefix) throws StorageException {
		PairList<byte[], byte[]> entries = store.getEntriesStartingWith(keyPrefix);
		PairList<String, ArrayList<IndexFinding>> result = new PairList<>();
		for (int i = 0; i < entries.size(); i++) {
			String key = ConvenientStore.bytesToString(entries.getFirst(i));
			if (key.contains(PARTITION_SEPARATOR)) {
				ArrayList<IndexFinding> findings = StorageUtils.deserialize(entries.getSecond(i));
				result.add(splitKey(key).getSecond(), findings);
			}
		}
		return result;
	}
}
