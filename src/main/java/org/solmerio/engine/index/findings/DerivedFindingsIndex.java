package org.solmerio.engine.index.findings;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Index of the derived findings of each file (findings computed from other findings), per partition and uniform path. */
@Index(name = DerivedFindingsIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class DerivedFindingsIndex extends FindingsIndexBase {

	/** The name of the index. */
	public static final String INDEX_NAME = "derived-findings";

	/** Constructor. */
	public DerivedFindingsIndex(IStore store) {
		super(store);
	}
}
