package com.melnevo.index.user;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

/** Tests the index of the dashboards that users marked as favorites. */
class UserDashboardFavoritesIndexTest {

	/** Favorites are kept per user; unsetting removes only the given one, and unsetting an unknown one is ignored. */
	@Test
	void keepsFavoritesPerUser() throws StorageException {
		UserDashboardFavoritesIndex index = new UserDashboardFavoritesIndex(new InMemoryStore());
		UUID first = UUID.randomUUID();
		UUID second = UUID.randomUUID();
		index.setDashboardFavorite("alice", first);
		index.setDashboardFavorite("alice", second);
		index.setDashboardFavorite("alice", first);
		index.setDashboardFavorite("bob", second);

		index.unsetDashboardFavorite("alice", second);
		index.unsetDashboardFavorite("bob", first);

		assertEquals(Set.of(first), index.getDashboardFavorites("alice"));
		assertEquals(Set.of(second), index.getDashboardFavorites("bob"));
		index.unsetDashboardFavorite("bob", second);
		assertEquals(Set.of(), index.getDashboardFavorites("bob"));
	}
}
