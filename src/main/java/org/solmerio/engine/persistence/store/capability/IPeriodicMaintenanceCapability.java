package org.solmerio.engine.persistence.store.capability;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.logging.ILogger;

/** Capability of a storage that needs maintenance (e.g. removal of deleted data) from time to time. */
public interface IPeriodicMaintenanceCapability extends IStorageSystemCapability {

	/** Performs the maintenance, logging what is done to the given logger. */
	void performMaintenance(ILogger logger) throws StorageException;
}
