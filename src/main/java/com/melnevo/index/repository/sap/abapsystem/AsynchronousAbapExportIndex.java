package com.melnevo.index.repository.sap.abapsystem;

import java.time.Instant;
import java.util.List;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Stores the ABAP exports that were scheduled asynchronously in SAP systems and whose results are still to be fetched,
 * by the id of their background job (see {@link AsynchronousAbapExport#getKey()}).
 */
@Index(name = AsynchronousAbapExportIndex.INDEX_NAME)
public class AsynchronousAbapExportIndex extends SerializationBasedValueIndexBase<AsynchronousAbapExport>
		implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "asynchronous-abap-exports";

	/** Constructor. */
	public AsynchronousAbapExportIndex(IStore store) {
		super(store);
	}

	/** Records that an export was scheduled now as the given background job for the given configuration. */
	public void addScheduledAsynchronousAbapExport(String functionUnitId, String configurationId)
			throws StorageException {
		AsynchronousAbapExport export = new AsynchronousAbapExport(configurationId, functionUnitId, Instant.now());
		setValue(export.getKey(), export);
	}

	/** Returns all scheduled exports whose results are still to be fetched. */
	public List<AsynchronousAbapExport> getAllScheduledAbapExports() throws StorageException {
		return getAllEntries().extractSecondList();
	}
}
