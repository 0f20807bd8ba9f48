/*
 * Runs the scheduled compaction job. At execution time it looks up the compaction capability on
 * the raw storage system and runs a full compaction, or logs an error if the capability is absent.
 */
package com.melnevo.service.admin.compaction;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.ICompactionCapability;

/**
 * Triggers a full compaction on the storage system.
 */
public class DatabaseCompactionTrigger extends MaintenanceTriggerBase {

	@Override
	public void execute() throws StorageException {
		Optional<ICompactionCapability> capability = storageLayer.getRawStorageSystemProvider()
				.getCapability(ICompactionCapability.class);
		// A missing capability is only logged, not thrown, so the job ends normally instead of
		// failing with a StorageException.
		if (capability.isPresent()) {
			capability.get().runFullCompaction();
		} else {
			LogManager.getLogger()
					.error("The storage system in use does not support full database compaction.");
		}
	}
}
