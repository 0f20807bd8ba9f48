package com.melnevo.index.testimpact;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.sourcecode.coverage.TestDetails;

/**
 * The test implementations of a project (tests found in the source code), keyed by the uniform path of the test
 * implementation. Its key delta tells which test implementations were added, changed or deleted.
 */
@Index(name = TestImplementationIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class TestImplementationIndex extends SerializationBasedValueIndexBase<TestDetails> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "test-implementations";

	/** Constructor. */
	public TestImplementationIndex(IStore store) {
		super(store);
	}
}
