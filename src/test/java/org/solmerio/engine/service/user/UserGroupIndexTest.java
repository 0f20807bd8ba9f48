/*
 * Checks the global index of user groups over storage in memory: groups are stored singly and in a
 * batch, a user's group ids are resolved to the stored groups, and a removed group drops out of
 * later lookups while the other stored groups remain.
 */
package org.solmerio.engine.service.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.engine.service.permissions.PermissionCache;
import org.solmerio.engine.service.shared.data.ERole;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Tests the global index of user groups. */
class UserGroupIndexTest {

	/** Registers the permission cache that the index needs. */
	@BeforeAll
	static void registerCaches() {
		// Runs once before the test, so the factory is registered by the time the test creates its
		// cache provider.
		StorageCacheRegistry.registerGlobalCacheFactory(PermissionCache::new);
	}

	/** A user's groups are those stored of the user's group ids; writes that skip the cache are refused. */
	@Test
	void findsStoredGroupsOfUser() throws StorageException {
		// One broker goes to both the cache provider and the storage layer rather than two
		// separate ones.
		LocalMessageBroker broker = new LocalMessageBroker();
		StorageLayer storageLayer = new StorageLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(broker), broker);
		// The empty schema is saved before the global index is opened on the fresh store.
		storageLayer.saveGlobalIndexSchema(new IndexSchema());
		UserGroupIndex index = storageLayer.openGlobalIndex(UserGroupIndex.class);
		index.setGroups(List.of(new UserGroup(ERole.USER, "dev"), new UserGroup(ERole.USER, "qa")));
		// The admin group ops is written singly, so the lookup below covers groups written both
		// ways and of both roles.
		index.setGroup(new UserGroup(ERole.ADMIN, "ops"));
		User user = new User("Bob", "Bob", "B", "bob@example.org", null);
		// No group named deleted is stored, so three ids resolve to two groups: dev and ops.
		user.setGroupIds(Set.of("dev", "ops", "deleted"));

		// Compared as sets, since the order of the returned groups is not what is checked here.
		assertEquals(Set.of("dev", "ops"),
				Set.copyOf(CollectionUtils.map(index.getGroupsForUser(user), UserGroup::getName)));
		index.removeGroup("ops");
		assertEquals(List.of("dev"), CollectionUtils.map(index.getGroupsForUser(user), UserGroup::getName));
		// qa stays stored although the user does not belong to it.
		assertEquals(List.of("dev", "qa"), index.getAllKeys());
		// Removal must go through removeGroup; the generic removeValue throws.
		assertThrows(UnsupportedOperationException.class, () -> index.removeValue("dev"));
	}
}
