/*
 * Checks that a backup import status survives a round trip through the global
 * BackupImportStatusIndex. The test builds storage in memory and stores a status with import
 * options, one project entry and one error log under a key. It then reads the status back by that
 * key and compares each part.
 */
package com.melnevo.index.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.index.backup.BackupImportStatus.EImportStatus;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;

/** Tests the global index of backup import states. */
class BackupImportStatusIndexTest {

	/** A status with project progress and logs is read back from the compressed store by import id. */
	@Test
	void keepsImportStatusById() throws StorageException {
		// One broker is shared by the cache provider and the storage layer, and an empty global
		// schema is saved before any global index is opened.
		LocalMessageBroker broker = new LocalMessageBroker();
		StorageLayer storageLayer = new StorageLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(broker), broker);
		storageLayer.saveGlobalIndexSchema(new IndexSchema());
		BackupImportStatus status = new BackupImportStatus(new BackupImportOptions().setImportGlobalData(true));
		// values()[0] takes the first declared status, so the test relies on no particular
		// constant name.
		status.getOrCreateProjectStatus("p1").setStatus(EImportStatus.values()[0]);
		status.error("failed");
		storageLayer.openGlobalIndex(BackupImportStatusIndex.class).setValue("import-1", status);

		// The asserts cover the option flag, the project name of the only progress entry, its
		// status, and that the single error call left exactly one log entry.
		BackupImportStatus read = storageLayer.openGlobalIndex(BackupImportStatusIndex.class).getValue("import-1");
		assertEquals(true, read.getBackupImportOptions().isImportGlobalData());
		assertEquals("p1", read.getProjectProgress().get(0).getProject());
		assertEquals(EImportStatus.values()[0], read.getOrCreateProjectStatus("p1").getStatus());
		assertEquals(1, read.getLogs().size());
	}
}
