/*
 * Keeps InstanceComparisonComputation values in a global index named
 * instance-comparison-computations, stored with the COMPRESSED option. All storage behaviour comes
 * from SerializationBasedValueIndexBase.
 */
package com.melnevo.index.admin.instance_comparison.comparison;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Stores the {@link InstanceComparisonComputation instance comparisons} by id.
 */
@Index(name = InstanceComparisonComputationIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED })
public class InstanceComparisonComputationIndex extends SerializationBasedValueIndexBase<InstanceComparisonComputation>
		implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "instance-comparison-computations";

	/** Constructor. */
	public InstanceComparisonComputationIndex(IStore store) {
		// The store goes unchanged to the base class, which does all reading and writing. This
		// class adds only the index name, the storage options and the value type.
		super(store);
	}
}
