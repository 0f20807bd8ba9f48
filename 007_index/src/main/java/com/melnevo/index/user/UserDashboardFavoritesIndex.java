package com.melnevo.index.user;

import java.util.Set;
import java.util.UUID;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * {@link UserDashboardFavoritesIndex} stores user dashboards that have been set
 * as favorites by a user.
 */
@Index(name = UserDashboardFavoritesIndex.NAME, options = { EStorageOption.BACKUP })
public class UserDashboardFavoritesIndex extends UserRecentInteractionIndexBase implements IGlobalIndex {

	/** Index name */
	public static final String NAME = "user-dashboard-favorites";

	/**
	 * Simple delegator to super constructor, without a limit on the number of
	 * stored items.
	 */
	public UserDashboardFavoritesIndex(IStore store) {
		// Integer.MAX_VALUE as the limit means favorites are never evicted for being too many,
		// unlike recent-interaction indexes with a real cap.
		super(store, Integer.MAX_VALUE);
	}

	/**
	 * Sets the dashboard with the provided UUID as favorite for the provided
	 * user.
	 */
	public void setDashboardFavorite(String userName, UUID dashboardId) throws StorageException {
		// Marking a favorite is recorded as an item interaction keyed by the dashboard UUID
		// string.
		registerItemInteraction(userName, dashboardId.toString());
	}

	/**
	 * Un-sets the dashboard with the provided UUID as favorite for the provided
	 * user.
	 */
	public void unsetDashboardFavorite(String userName, UUID dashboardId) throws StorageException {
		removeItemInteraction(userName, dashboardId.toString());
	}

	/**
	 * Returns all dashboards that the provided user has marked as favorites.
	 * Note that the favorites are stored in a global index and therefore contain as
	 * well favorites that do no longer exist.
	 */
	public Set<UUID> getDashboardFavorites(String userName) throws StorageException {
		// Items are stored as UUID strings, so toString on write and fromString on read must stay
		// paired. Favorites of dashboards deleted since they were set are still returned.
		return CollectionUtils.mapToSet(getRecentItems(userName), UUID::fromString);
	}

}
