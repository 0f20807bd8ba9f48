package com.melnevo.index.simulink.signal_type;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;

/** Index of the resolved output data types of the blocks of each Simulink model, by uniform path. */
@Index(name = SimulinkOutputDataTypeIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class SimulinkOutputDataTypeIndex extends SerializationBasedValueIndexBase<SimulinkResolvedDataTypes>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "simulink-output-data-type";

	/** Constructor. */
	public SimulinkOutputDataTypeIndex(IStore store) {
		super(store);
	}
}
