/*
 * Holds the storage layer and end timestamp shared by contributors. It declares two ways to
 * produce a comparison input: from local storage, or from a remote server through service calls.
 * Subclasses read history as of endTimestamp through the helper methods here.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;

public abstract class InstanceComparisonContributorBase {

	protected final StorageLayer storageLayer;

	protected final long endTimestamp;

	protected InstanceComparisonContributorBase(StorageLayer storageLayer, long endTimestamp) {
		this.storageLayer = storageLayer;
		this.endTimestamp = endTimestamp;
	}

	/**
	 * Reads at endTimestamp without branch information, so contributors see data as it stood at
	 * the snapshot's end time.
	 */
	protected HistoryAccessOption getHistoryAccessOptionUnbranched() {
		return HistoryAccessOption.readTimestampUnbranched(endTimestamp);
	}

	protected SchemaAwareStorageSystem getGlobalStorageSystem() throws StorageException {
		return storageLayer.openGlobalStorageSystem();
	}

	/**
	 * Creates a comparison input from local data.
	 */
	public abstract InstanceComparisonContributionBase createComparisonInput() throws StorageException;

	/**
	 * Creates a comparison input from remote data using the REST api.
	 */
	public abstract InstanceComparisonContributionBase createComparisonInputLegacy(ServerDetails serverDetails)
			throws ServiceCallException;

}
