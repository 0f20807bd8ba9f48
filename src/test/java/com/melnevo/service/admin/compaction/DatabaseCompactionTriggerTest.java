/*
 * Runs the database compaction maintenance trigger, created from its class name as the worker
 * creates it, on two storage layers. On a RocksDB storage holding many deleted keys, the kept key
 * must still read back afterwards. On an in-memory storage the run must finish without throwing.
 */
package com.melnevo.service.admin.compaction;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.engine.persistence.store.rocksdb.RocksDBStorageSystemProvider;
import org.solmerio.lib.commons.logging.NoOpLogger;

/** Tests the maintenance trigger that compacts the database. */
class DatabaseCompactionTriggerTest {

	/** Runs the compaction trigger on a storage layer with the given provider. */
	private static void runTrigger(IStorageSystemProvider provider) throws SolmeRioException, TriggerCompilationException {
		// Each run gets a fresh broker and cache provider, so the two runs below share no caches.
		LocalMessageBroker broker = new LocalMessageBroker();
		StorageLayer storageLayer = new StorageLayer(provider, StorageCacheRegistry.createCacheProvider(broker), broker);
		PrivilegedTriggerBase trigger = PrivilegedTriggerBase.createTrigger(DatabaseCompactionTrigger.class.getName());
		// Only the job descriptor, the storage layer and a no-op logger are passed; every other
		// dependency is null, and the trigger must run without them.
		trigger.init(JobDescriptor.createMaintenanceTrigger(DatabaseCompactionTrigger.class, "test"), storageLayer,
				new NoOpLogger(), null, null, null, null, null);
		trigger.execute();
	}

	/** A RocksDB database is compacted and keeps its data; a storage without compaction is left alone. */
	@Test
	void compactsWhereSupported(@TempDir Path dir) throws SolmeRioException, TriggerCompilationException {
		RocksDBStorageSystemProvider rocksDb = new RocksDBStorageSystemProvider(dir.toFile(), 8, Map.of());
		try {
			// The store is opened through the provider itself, so the trigger sees this data
			// through the storage layer built on the same provider.
			IStore store = rocksDb.openStorageSystem("project").openStore("store");
			byte[] value = "value".getBytes(StandardCharsets.UTF_8);
			// Each step writes key i and deletes key i-1. For i = 0 the delete targets "key-1",
			// which was never written. After 100 steps only key99 is left, with 99 deletions for
			// compaction to clear.
			for (int i = 0; i < 100; i++) {
				store.put(("key" + i).getBytes(StandardCharsets.UTF_8), value);
				store.remove(("key" + (i - 1)).getBytes(StandardCharsets.UTF_8));
			}
			// The trigger runs while the store is still open, so the read below goes through the
			// same handle.
			runTrigger(rocksDb);
			assertArrayEquals(value, store.get("key99".getBytes(StandardCharsets.UTF_8)));
		} finally {
			// Closing in finally releases the database in the temp directory even when the trigger
			// or the assert fails.
			rocksDb.close();
		}

		// The in-memory provider is passed to check that a storage without compaction is skipped.
		// The test only needs execute to return without an exception.
		runTrigger(new InMemoryStorageSystemProvider());
	}
}
