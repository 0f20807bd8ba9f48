package com.melnevo.core.authenticate.index;

import java.io.Serializable;
import java.util.Optional;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Global index that caches short-lived access tokens (e.g. installation tokens of GitHub or Bitbucket apps) together
 * with their expiry time, so that a new token has to be requested only when the cached one ran out.
 */
@Index(name = AccessTokenIndex.INDEX_NAME, options = { EStorageOption.ENCRYPTED })
public class AccessTokenIndex extends SerializationBasedValueIndexBase<AccessTokenIndex.AccessToken>
		implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "access-tokens";

	/** Tokens that expire within this many milliseconds are not handed out any more. */
	private static final long EXPIRY_SAFETY_MARGIN_MILLIS = 60_000;

	/** Constructor. */
	public AccessTokenIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the token stored under the given key, if there is one that is still valid for at least a minute.
	 */
	public Optional<String> getValidToken(String key) throws StorageException {
		AccessToken token = getValue(key);
		if (token == null || token.expiresAtMillis - EXPIRY_SAFETY_MARGIN_MILLIS <= System.currentTimeMillis()) {
			return Optional.empty();
		}
		return Optional.of(token.token);
	}

	/** Stores the given token under the given key, valid until the given point in time (epoch milliseconds). */
	public void storeToken(String key, String token, long expiresAtMillis) throws StorageException {
		setValue(key, new AccessToken(token, expiresAtMillis));
	}

	/** Removes the token stored under the given key (if any). */
	public void removeToken(String key) throws StorageException {
		removeValue(key);
	}

	/** A stored token with its expiry time. */
	public static class AccessToken implements Serializable {

		/** Version for serialization. */
		private static final long serialVersionUID = 1L;

		/** The token itself. */
		private final String token;

		/** Point in time (epoch milliseconds) at which the token expires. */
		private final long expiresAtMillis;

		/** Constructor. */
		public AccessToken(String token, long expiresAtMillis) {
			this.token = token;
			this.expiresAtMillis = expiresAtMillis;
		}
	}
}
