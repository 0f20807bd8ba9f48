package org.solmerio.engine.index.dependencies;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index of the file dependencies: for each file (uniform path) the sorted list of the files it depends on (or, used
 * as inverse index, the files depending on it), branched as the types they follow from.
 */
@Index(name = "dependencies", options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class DependencyListIndex extends DependencyIndexBase {

	/** Constructor. */
	public DependencyListIndex(IStore store) {
		super(store);
	}
}
