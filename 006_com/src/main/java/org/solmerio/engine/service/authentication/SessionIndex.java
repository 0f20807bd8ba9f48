package org.solmerio.engine.service.authentication;

import java.util.Collection;
import java.util.List;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.LongIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Index used to store session information (timestamps when the sessions expire)
 * for authentication of users.
 */
@Index(name = "sessions", options = {EStorageOption.ENCRYPTED})
public class SessionIndex extends LongIndex implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "sessions";

	/** Constructor. */
	public SessionIndex(IStore store) {
		super(store);
	}

	/**
	 * Removes session tokens for the specified usernames.
	 */
	public void removeTokensForUsers(Collection<String> usernames) throws StorageException {
		List<String> userTokenPrefixes = CollectionUtils.map(usernames, username -> username + ":");
		removeEntriesStartingWith(userTokenPrefixes);
	}
}
