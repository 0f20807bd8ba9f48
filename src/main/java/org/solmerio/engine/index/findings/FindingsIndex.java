package org.solmerio.engine.index.findings;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Index of the findings of each file (as found by the analyses), per partition and uniform path. */
@Index(name = FindingsIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class FindingsIndex extends FindingsIndexBase {

	/** The name of the index. */
	public static final String INDEX_NAME = "findings";

	/** Constructor. */
	public FindingsIndex(IStore store) {
		super(store);
	}
}
