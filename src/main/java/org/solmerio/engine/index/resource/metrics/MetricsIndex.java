package org.solmerio.engine.index.resource.metrics;

import java.io.Serializable;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index of the metric values of single files, per partition (the producer of the values, e.g. a rating or the findings
 * count) and uniform path.
 */
@Index(name = MetricsIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class MetricsIndex extends PartitionIndexBase implements IProjectIndexWithDynamicName {

	/** The name of the index. */
	public static final String INDEX_NAME = "metrics";

	/** Constructor. */
	public MetricsIndex(IStore store) {
		super(store);
	}

	/** Stores the values (by uniform path) in the partition. */
	public void setValues(PairList<String, ? extends Serializable> values, String partition)
			throws StorageException {
		PairList<String, byte[]> keysAndValues = new PairList<>();
		for (int i = 0; i < values.size(); i++) {
			keysAndValues.add(makeKey(partition, values.getFirst(i)), StorageUtils.serialize(values.getSecond(i)));
		}
		addPartition(partition);
		store.putWithStrings(keysAndValues);
	}

	/** Returns the value of the uniform path in the partition, or {@code null}. */
	public <T extends Serializable> T getValue(String uniformPath, String partition) throws StorageException {
		byte[] value = store.getWithString(makeKey(partition, uniformPath));
		if (value == null) {
			return null;
		}
		return StorageUtils.deserialize(value);
	}

	/** Removes the values with the given keys (partition and uniform path, see {@link #makeKey(String, String)}). */
	public void removeKeys(List<String> keys) throws StorageException {
		store.removeWithStrings(keys);
	}

	/** Removes the values of the uniform paths in the partition. */
	public void removeEntries(List<String> uniformPaths, String partition) throws StorageException {
		store.removeWithStrings(makeKeys(partition, uniformPaths));
	}
}
