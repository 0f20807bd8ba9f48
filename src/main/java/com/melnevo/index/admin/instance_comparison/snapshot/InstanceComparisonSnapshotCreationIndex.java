/*
 * Declares a global index, stored compressed under INDEX_NAME, whose values are
 * InstanceComparisonSnapshotCreation objects handled by SerializationBasedValueIndexBase; the
 * class adds no logic of its own.
 */
package com.melnevo.index.admin.instance_comparison.snapshot;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Stores the {@link InstanceComparisonSnapshotCreation snapshots for instance comparisons} by id.
 */
@Index(name = InstanceComparisonSnapshotCreationIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED })
public class InstanceComparisonSnapshotCreationIndex
		extends SerializationBasedValueIndexBase<InstanceComparisonSnapshotCreation> implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "instance-comparison-snapshots";

	/** Constructor. */
	public InstanceComparisonSnapshotCreationIndex(IStore store) {
		// The store goes straight to the base class, so everything past construction is inherited.
		super(store);
	}
}
