package com.melnevo.index.issue_reference;

import java.util.ArrayList;

import org.solmerio.engine.index.issue_reference.SpecItemCodeReference;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Stores, for each spec item (by its id), the places in the code that reference it ({@link SpecItemCodeReference}s).
 */
@Index(name = SpecItemCodeReferenceIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class SpecItemCodeReferenceIndex extends SerializationBasedValueIndexBase<ArrayList<SpecItemCodeReference>>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "spec-item-code-references";

	/** Constructor. */
	public SpecItemCodeReferenceIndex(IStore store) {
		super(store);
	}
}
