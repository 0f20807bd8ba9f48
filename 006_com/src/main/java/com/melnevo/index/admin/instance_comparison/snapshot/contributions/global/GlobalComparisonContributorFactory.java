package com.melnevo.index.admin.instance_comparison.snapshot.contributions.global;

import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Creates a comparison contributor instance.
 */
public interface GlobalComparisonContributorFactory {
	/**
	 * Creates a comparison contributor instance.
	 */
	GlobalComparisonContributorBase create(StorageLayer storageLayer, long endTimestamp) throws StorageException;
}
