package com.melnevo.index.simulink.signal_type.dimensions;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.lib.simulink.model.SimulinkResolvedDimensions;

/** Index of the resolved output dimensions of the blocks of each Simulink model, by uniform path. */
@Index(name = SimulinkDimensionalityIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class SimulinkDimensionalityIndex extends SerializationBasedValueIndexBase<SimulinkResolvedDimensions>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "simulink-dimensionality";

	/** Constructor. */
	public SimulinkDimensionalityIndex(IStore store) {
		super(store);
	}
}
