package com.melnevo.index.audit.analysis.copyrightlicense;

import java.util.ArrayList;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Stores the results of the copyright license analysis: keys are the uniform paths of the files, values the names of
 * the licenses found in the file.
 */
@Index(name = CopyrightLicenseIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class CopyrightLicenseIndex extends SerializationBasedValueIndexBase<ArrayList<String>> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "copyright-licenses";

	/** Constructor. */
	public CopyrightLicenseIndex(IStore store) {
		super(store);
	}
}
