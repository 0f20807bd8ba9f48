package com.melnevo.index.code_ownership;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Stores the {@link CodeOwnershipData} of each file by uniform path.
 */
@Index(name = CodeOwnershipIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class CodeOwnershipIndex extends SerializationBasedValueIndexBase<CodeOwnershipData> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "code-ownership";

	/** Constructor. */
	public CodeOwnershipIndex(IStore store) {
		super(store);
	}
}
