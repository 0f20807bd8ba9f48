package org.solmerio.engine.persistence.store.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.GeneralSecurityException;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.engine.service.authentication.SessionIndex;

/** Tests the encryption of stores with the encrypted option across a change of the key. */
class EncryptedStorageHandlerTest {

	/**
	 * After the server starts with a new key and keeps the old one as alternative (as the server start does for a
	 * new key file), every value written with the old key still reads back unchanged.
	 */
	@Test
	void readsValuesOfOldKeyAfterKeyChange() throws StorageException, GeneralSecurityException {
		SecretKeySpec oldKey = EncryptedStorageHandler.createKey("old");
		EncryptedStorageHandler.setPrimaryKey(oldKey);
		LocalMessageBroker broker = new LocalMessageBroker();
		StorageLayer storageLayer = new StorageLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(broker), broker);
		IndexSchema schema = new IndexSchema();
		schema.addEntry(SessionIndex.INDEX_NAME, new SchemaEntry(SessionIndex.class));
		storageLayer.saveGlobalIndexSchema(schema);
		int count = 3000;
		SessionIndex sessions = storageLayer.openGlobalIndex(SessionIndex.class);
		for (int i = 0; i < count; i++) {
			sessions.setValue("user:" + i, (long) i);
		}

		EncryptedStorageHandler.setPrimaryKey(EncryptedStorageHandler.createKey("new"));
		EncryptedStorageHandler.addAlternativeKey(oldKey);
		SessionIndex reopened = storageLayer.openGlobalIndex(SessionIndex.class);
		for (int i = 0; i < count; i++) {
			assertEquals(i, reopened.getValue("user:" + i));
		}
	}
}
