package org.solmerio.engine.index.dependencies;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Index of the (qualified) type that defines each method, by method name. */
@Index(name = MethodToTypeMappingIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class MethodToTypeMappingIndex extends SerializationBasedValueIndexBase<String> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "method-to-type-mapping";

	/** Constructor. */
	public MethodToTypeMappingIndex(IStore store) {
		super(store);
	}
}
