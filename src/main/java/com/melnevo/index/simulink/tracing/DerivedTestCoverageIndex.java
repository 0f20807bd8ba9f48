package com.melnevo.index.simulink.tracing;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Index of the {@link DerivedTestCoverageInfo} of each Simulink model, by uniform path of the model. */
@Index(name = DerivedTestCoverageIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class DerivedTestCoverageIndex extends SerializationBasedValueIndexBase<DerivedTestCoverageInfo>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "simulink-derived-test-coverage";

	/** Constructor. */
	public DerivedTestCoverageIndex(IStore store) {
		super(store);
	}
}
