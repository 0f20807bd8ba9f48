package com.melnevo.index.testimpact;

import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.sourcecode.coverage.ExecutionUnit;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Stores the {@link ExecutionUnit}s (coverage units that are not single tests) of a project, keyed by partition and
 * uniform path.
 */
@Index(name = ExecutionUnitIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class ExecutionUnitIndex extends PartitionIndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "execution-units";

	/** Constructor. */
	public ExecutionUnitIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the execution units of the given keys, one per key in the same order ({@code null} for keys without
	 * an execution unit).
	 */
	public List<ExecutionUnit> getExecutionUnits(List<PartitionAndPath> keys) throws StorageException {
		List<String> storeKeys = CollectionUtils.map(keys, key -> makeKey(key.getPartition(), key.getUniformPath()));
		return StorageUtils.deserializeValues(store.getWithStrings(storeKeys));
	}
}
