package com.melnevo.index.testgap.abap;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Stores the mapping of the method keys used in ABAP coverage (SCOV) data to the methods in the ABAP sources, which
 * ABAP coverage parsers use to attribute coverage to methods.
 */
@Index(name = AbapScovMethodMappingIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class AbapScovMethodMappingIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "abap-scov-method-mapping";

	/** Constructor. */
	public AbapScovMethodMappingIndex(IStore store) {
		super(store);
	}
}
