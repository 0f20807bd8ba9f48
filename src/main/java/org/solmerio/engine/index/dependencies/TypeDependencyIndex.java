package org.solmerio.engine.index.dependencies;

import java.util.ArrayList;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Index of the type dependencies of each file (uniform path): the dependencies of the types defined in it. */
@Index(name = TypeDependencyIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class TypeDependencyIndex extends SerializationBasedValueIndexBase<ArrayList<TypeDependencies>>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "type-dependencies";

	/** Constructor. */
	public TypeDependencyIndex(IStore store) {
		super(store);
	}
}
