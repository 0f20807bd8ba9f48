/*
 * Checks the maintenance trigger of the global archive content index end to end. It builds an
 * in-memory storage layer, registers the index in a saved global schema and stores one content.
 * That content's access time is rewritten in the raw store to three days back, and a second
 * content is stored afterwards. Finally the trigger is created by class name, initialized with the
 * storage layer and run, and the test checks which content remains.
 */
package com.melnevo.index.repository.artifactory;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.logging.NoOpLogger;

/** Tests the maintenance trigger that drops archive contents not accessed for two days. */
class ArtifactoryGlobalArchiveContentIndexMaintenanceTriggerTest {

	/** Contents last accessed three days ago are removed, contents accessed just now stay. */
	@Test
	void removesContentsNotAccessedForTwoDays() throws Exception {
		// Registered before createCacheProvider on the next line, which builds the provider from
		// StorageCacheRegistry.
		StorageCacheRegistry.registerGlobalCacheFactory(ProjectIndex.AliasCache::new);
		LocalMessageBroker broker = new LocalMessageBroker();
		StorageLayer storageLayer = new StorageLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(broker), broker);
		IndexSchema schema = new IndexSchema();
		schema.addEntry(ArtifactoryGlobalArchiveContentIndex.INDEX_NAME,
				new SchemaEntry(ArtifactoryGlobalArchiveContentIndex.class, new EStorageOption[0]));
		// The schema is saved before openGlobalIndex asks for the index by class.
		storageLayer.saveGlobalIndexSchema(schema);
		ArtifactoryGlobalArchiveContentIndex index = storageLayer
				.openGlobalIndex(ArtifactoryGlobalArchiveContentIndex.class);
		CommitTreeRevision old = new CommitTreeRevision("r1", "main");
		byte[] oldHash = index.setContent(old, "old".getBytes(StandardCharsets.UTF_8));
		// Runs between the two setContent calls, so only the first content's access time is
		// backdated; the second is written afterwards with the current clock.
		backdateAccessTimes(storageLayer.openRawGlobalStorageSystem()
				.openStore(ArtifactoryGlobalArchiveContentIndex.INDEX_NAME));
		CommitTreeRevision recent = new CommitTreeRevision("r2", "main");
		byte[] recentHash = index.setContent(recent, "new".getBytes(StandardCharsets.UTF_8));

		PrivilegedTriggerBase trigger = PrivilegedTriggerBase
				.createTrigger(ArtifactoryGlobalArchiveContentIndexMaintenanceTrigger.class.getName());
		trigger.init(JobDescriptor.createMaintenanceTrigger(ArtifactoryGlobalArchiveContentIndexMaintenanceTrigger.class,
				"test"), storageLayer, new NoOpLogger(), null, null, null, null, null);
		trigger.execute();

		assertFalse(index.hasContent(old, oldHash));
		assertTrue(index.hasContent(recent, recentHash));
	}

	/** Sets every access time stored in the last minute to three days ago. */
	private static void backdateAccessTimes(IStore store) throws Exception {
		// Values of exactly eight bytes that decode to a time within 60,000 ms of now count as
		// access times, and each is replaced with now minus three days (259,200,000 ms). Values of
		// any other length, or with times further off, are left alone.
		long now = System.currentTimeMillis();
		Map<byte[], byte[]> backdated = new HashMap<>();
		// Null bounds scan the whole store. Replacements are collected and written only after the
		// scan ends, so the store is not changed while it is being scanned.
		store.scan((byte[]) null, (byte[]) null, (key, value) -> {
			if (value.length == Long.BYTES && Math.abs(now - ByteArrayUtils.byteArrayToLong(value)) < 60_000) {
				backdated.put(key, ByteArrayUtils.longToByteArray(now - TimeUnit.DAYS.toMillis(3)));
			}
		});
		for (Map.Entry<byte[], byte[]> entry : backdated.entrySet()) {
			store.put(entry.getKey(), entry.getValue());
		}
	}
}
