package org.solmerio.engine.service.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.crypto.EncryptedStorageHandler;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.engine.service.permissions.PermissionCache;
import org.solmerio.engine.service.shared.data.User;

/** Tests the global index of users. */
class UserIndexTest {

	/** The channel on which the index asks for the session caches of users to be cleared. */
	private static final String INVALIDATE_CHANNEL = "invalidate-session-cache-user";

	/** The messages sent on the invalidation channel in the current test. */
	private final List<String> messages = new ArrayList<>();

	/** Registers the permission cache that the index needs and sets the key of its encrypted store. */
	@BeforeAll
	static void registerCachesAndKey() throws GeneralSecurityException {
		StorageCacheRegistry.registerGlobalCacheFactory(PermissionCache::new);
		EncryptedStorageHandler.setPrimaryKey(EncryptedStorageHandler.createKey("users"));
	}

	/** Creates a storage layer in memory whose broker records the invalidation messages. */
	private StorageLayer createStorageLayer() throws StorageException {
		LocalMessageBroker broker = new LocalMessageBroker();
		broker.registerListener(INVALIDATE_CHANNEL, messages::add);
		StorageLayer storageLayer = new StorageLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(broker), broker);
		storageLayer.saveGlobalIndexSchema(new IndexSchema());
		return storageLayer;
	}

	/** Without a license the user limit counts as exceeded: nothing is stored and no session cache is cleared. */
	@Test
	void refusesUsersWithoutLicense() throws StorageException {
		StorageLayer storageLayer = createStorageLayer();
		UserIndex index = storageLayer.openGlobalIndex(UserIndex.class);

		assertThrows(StorageException.class, () -> index.setUser(new User("Bob", "Bob", "B", "bob@example.org", null),
				storageLayer.getMessageBroker()));

		assertNull(index.getValue("bob"));
		assertEquals(List.of(), messages);
	}

	/**
	 * Users are stored and found under their lower-cased names and removed by any spelling, clearing their session
	 * caches; direct writes that skip this are refused.
	 */
	@Test
	void keysUsersByLowerCaseName() throws StorageException {
		StorageLayer storageLayer = createStorageLayer();
		UserIndex index = storageLayer.openGlobalIndex(UserIndex.class);
		index.setUsersWithoutUserLimitCheck(List.of(new User("Bob", "Bob", "B", "bob@example.org", "local")),
				storageLayer.getMessageBroker());

		assertEquals("bob", index.getValue("BOB").getUsername());
		assertEquals(List.of("bob"), index.getEntriesStartingWith("B").extractFirstList());
		index.removeUser("BoB", storageLayer.getMessageBroker());
		assertNull(index.getValue("bob"));
		assertEquals(List.of("bob", "BoB"), messages);
		assertThrows(AssertionError.class, () -> index.setValue("bob", new User("bob", "B", "B", "b@x.org", null)));
		assertThrows(AssertionError.class, () -> index.removeValue("bob"));
	}
}
