package com.melnevo.index.audit.analysis.redundantliterals;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.lib.commons.collections.CounterSet;

/**
 * Stores for each string literal of the project where it occurs: keys are the
 * literals as written in the code (including the quotes), values count the
 * occurrences per uniform path. Only filled if the analysis is enabled in the
 * analysis profile.
 */
@Index(name = RedundantLiteralIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class RedundantLiteralIndex extends SerializationBasedValueIndexBase<CounterSet<String>>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "redundantliterals";

	/** Constructor. */
	public RedundantLiteralIndex(IStore store) {
		super(store);
	}
}
