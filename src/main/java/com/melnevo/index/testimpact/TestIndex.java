package com.melnevo.index.testimpact;

import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * The tests of a project with their latest execution, keyed by the uniform path of the test. Test query metrics
 * count its keys.
 */
@Index(name = TestIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class TestIndex extends SerializationBasedValueIndexBase<TestExecution> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "tests";

	/** Constructor. */
	public TestIndex(IStore store) {
		super(store);
	}
}
