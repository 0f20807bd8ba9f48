/*
 * Checks that the cleanup trigger deletes session entries whose expiry lies more than a day in the
 * past. The test registers the session index in an in-memory global schema, writes three expiry
 * times relative to now, then initializes and executes the trigger as a maintenance trigger.
 * Finally it compares the keys left in the index.
 */
package org.solmerio.engine.service.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.GeneralSecurityException;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.crypto.EncryptedStorageHandler;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.logging.NoOpLogger;

/** Tests the maintenance trigger that removes sessions that expired more than a day ago. */
class OutdatedSessionCleanupTriggerTest {

	/** Sets the key of the encrypted session store, as the server start does. */
	@BeforeAll
	static void setEncryptionKey() throws GeneralSecurityException {
		EncryptedStorageHandler.setPrimaryKey(EncryptedStorageHandler.createKey("test"));
	}

	/** Sessions that expired more than a day ago go; recently expired and valid ones stay. */
	@Test
	void removesSessionsExpiredMoreThanADayAgo() throws SolmeRioException, TriggerCompilationException {
		LocalMessageBroker broker = new LocalMessageBroker();
		StorageLayer storageLayer = new StorageLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(broker), broker);
		IndexSchema schema = new IndexSchema();
		// The session index is added to the schema under its own name before the schema is saved,
		// so the open below can resolve it.
		schema.addEntry(SessionIndex.INDEX_NAME, new SchemaEntry(SessionIndex.class));
		storageLayer.saveGlobalIndexSchema(schema);
		SessionIndex sessions = storageLayer.openGlobalIndex(SessionIndex.class);
		long now = DateUtils.getNow().getTime();
		// Two days past expiry exceeds the one-day limit, so this entry should be removed.
		sessions.setValue("a:old", now - DateUtils.daysToMilliseconds(2));
		// Sixty minutes past expiry is still within the day, so this entry stays.
		sessions.setValue("b:recent", now - DateUtils.minutesToMilliseconds(60));
		// Expiry sixty minutes ahead is a still valid session, which also stays.
		sessions.setValue("c:valid", now + DateUtils.minutesToMilliseconds(60));

		PrivilegedTriggerBase trigger = PrivilegedTriggerBase.createTrigger(OutdatedSessionCleanupTrigger.class.getName());
		// Only the descriptor, the storage layer and a logger that discards output are given; the
		// remaining context arguments are null.
		trigger.init(JobDescriptor.createMaintenanceTrigger(OutdatedSessionCleanupTrigger.class, "test"), storageLayer,
				new NoOpLogger(), null, null, null, null, null);
		trigger.execute();

		// Set.copyOf makes the check independent of the order in which the index returns keys.
		assertEquals(Set.of("b:recent", "c:valid"),
				Set.copyOf(storageLayer.openGlobalIndex(SessionIndex.class).getAllKeys()));
	}
}
