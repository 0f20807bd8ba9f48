package com.melnevo.index.tests.extractor;

import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.core.path_lookup.PreloadedMatchingPathsLookup;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * A {@link PathLookupIndex} that holds the uniform paths of the test implementations, so that test paths found in
 * reports can be matched to them by suffix.
 */
@Index(name = TestPathLookupIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class TestPathLookupIndex extends PathLookupIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "test-path-lookup";

	/** Constructor. */
	public TestPathLookupIndex(IStore store) {
		super(store);
	}

	/** Returns a lookup over all test paths of this index, held in memory. */
	public PreloadedMatchingPathsLookup createPreloadedLookup() throws StorageException {
		return new PreloadedMatchingPathsLookup(getAllEntries().extractSecondList());
	}
}
