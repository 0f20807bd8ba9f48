package org.solmerio.engine.index.dependencies.iec;

import java.util.ArrayList;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Index of the variables that each Structured Text file (uniform path) writes. */
@Index(name = StructuredTextVariableWriteIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class StructuredTextVariableWriteIndex extends SerializationBasedValueIndexBase<ArrayList<String>>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "structured-text-variable-writes";

	/** Constructor. */
	public StructuredTextVariableWriteIndex(IStore store) {
		super(store);
	}
}
