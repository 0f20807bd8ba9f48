package com.melnevo.index.user;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Base class for indexes that remember, per user, the items (given by their string ids) the user interacted with
 * last. The key is the user name, the value a serialized list of item ids, most recent first, holding at most a
 * fixed number of items; older items are dropped when the limit is exceeded.
 */
public abstract class UserRecentInteractionIndexBase extends IndexBase {

	/** The maximal number of items stored per user. */
	private final int maxItems;

	/** Constructor. */
	protected UserRecentInteractionIndexBase(IStore store, int maxItems) {
		super(store);
		this.maxItems = maxItems;
	}

	/**
	 * Records that the user interacted with the item: it becomes the user's most recent item. If this exceeds the
	 * limit, the least recent item is dropped.
	 */
	protected void registerItemInteraction(String userName, String item) throws StorageException {
		runLocked(userName, () -> {
			ArrayList<String> items = readItems(userName);
			items.remove(item);
			items.add(0, item);
			while (items.size() > maxItems) {
				items.remove(items.size() - 1);
			}
			store.putWithString(userName, StorageUtils.serialize(items));
		});
	}

	/** Removes the item from the user's items, if present. */
	protected void removeItemInteraction(String userName, String item) throws StorageException {
		runLocked(userName, () -> {
			ArrayList<String> items = readItems(userName);
			if (!items.remove(item)) {
				return;
			}
			if (items.isEmpty()) {
				store.removeWithString(userName);
			} else {
				store.putWithString(userName, StorageUtils.serialize(items));
			}
		});
	}

	/** Returns the user's items, most recent first. Empty if the user has none. */
	protected List<String> getRecentItems(String userName) throws StorageException {
		return readItems(userName);
	}

	/** Reads the stored items of the user (a new, modifiable list). */
	private ArrayList<String> readItems(String userName) throws StorageException {
		ArrayList<String> items = StorageUtils.deserialize(store.getWithString(userName));
		if (items == null) {
			return new ArrayList<>();
		}
		return items;
	}
}
