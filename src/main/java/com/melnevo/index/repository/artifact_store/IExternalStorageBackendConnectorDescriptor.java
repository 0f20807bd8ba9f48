package com.melnevo.index.repository.artifact_store;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * A connector that reads the analysis results which were stored in a project's external storage
 * backend. After new results were stored, its change retriever is scheduled to pick them up.
 */
public interface IExternalStorageBackendConnectorDescriptor {

	/** Schedules the change retriever of this connector for its project. */
	void scheduleChangeRetriever(IndexLayer indexLayer) throws StorageException;
}
