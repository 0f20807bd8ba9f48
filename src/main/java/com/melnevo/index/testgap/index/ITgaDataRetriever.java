package com.melnevo.index.testgap.index;

import org.solmerio.engine.persistence.store.StorageException;

/** Retrieves the unassessed test gap data of the methods selected by a test gap request. */
public interface ITgaDataRetriever {

	/** Retrieves the data. */
	UnassessedTestGapData fetchData() throws StorageException;
}
