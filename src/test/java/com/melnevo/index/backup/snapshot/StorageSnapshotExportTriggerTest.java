/*
 * Checks that the snapshot export trigger writes the storage system to a file that another storage
 * layer can read back. A helper builds in-memory layers with an empty global schema. The test
 * writes one value to a raw global store and one to a raw project store. It runs the trigger with
 * the file URI as job parameter, restores that file into a fresh layer and compares both values.
 */
package com.melnevo.index.backup.snapshot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.lib.commons.logging.NoOpLogger;

/** Tests the trigger that writes a snapshot of the whole storage system. */
class StorageSnapshotExportTriggerTest {

	/** A key stored in the test. */
	private static final byte[] KEY = "key".getBytes(StandardCharsets.UTF_8);

	/** Creates a storage layer in memory with an empty global schema. */
	private static StorageLayer createStorageLayer() throws StorageException {
		LocalMessageBroker broker = new LocalMessageBroker();
		StorageLayer storageLayer = new StorageLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(broker), broker);
		// Both the source and the restore target are built here, so they start from the same empty
		// global schema.
		storageLayer.saveGlobalIndexSchema(new IndexSchema());
		return storageLayer;
	}

	/** The snapshot written to the file given as job parameter restores the global and project stores elsewhere. */
	@Test
	void writtenSnapshotRestoresStores(@TempDir Path temp) throws Exception {
		StorageLayer source = createStorageLayer();
		source.openRawGlobalStorageSystem().openStore("global-store").put(KEY,
				"g".getBytes(StandardCharsets.UTF_8));
		source.openRawProjectStorageSystem("p").openStore("project-store").put(KEY,
				"p".getBytes(StandardCharsets.UTF_8));
		// This URI string serves both as the trigger's job parameter and as the input of the
		// restore, so the file that is written is the file that is read.
		String target = temp.resolve("snapshot.zip").toUri().toString();

		PrivilegedTriggerBase trigger = PrivilegedTriggerBase.createTrigger(StorageSnapshotExportTrigger.class.getName());
		trigger.init(new JobDescriptor(null, StorageSnapshotExportTrigger.class, null, target, "test"), source,
				new NoOpLogger(), null, null, null, null, null);
		trigger.execute();

		StorageLayer restored = createStorageLayer();
		StorageSnapshotBackupUtils.readSnapshotBackup(target, restored);
		// Both stores use the same key, so the matching values also show that global and project
		// data were kept apart.
		assertArrayEquals("g".getBytes(StandardCharsets.UTF_8),
				restored.openRawGlobalStorageSystem().openStore("global-store").get(KEY));
		assertArrayEquals("p".getBytes(StandardCharsets.UTF_8),
				restored.openRawProjectStorageSystem("p").openStore("project-store").get(KEY));
	}
}
