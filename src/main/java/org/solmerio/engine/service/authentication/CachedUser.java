package org.solmerio.engine.service.authentication;

import org.solmerio.engine.service.shared.data.User;

/**
 * A user cached after a successful authentication. The entry is valid only for
 * a short time, so that changes of the stored user become effective soon.
 */
public class CachedUser {

	/** The time in milliseconds an entry stays valid. */
	private static final long VALIDITY_MILLIS = 60_000;

	/** The cached user. */
	private final User user;

	/** The time (in milliseconds) when the entry was created. */
	private final long creationTime = System.currentTimeMillis();

	/** Constructor. */
	public CachedUser(User user) {
		this.user = user;
	}

	/** Returns whether the entry may still be used. */
	public boolean isValid() {
		return System.currentTimeMillis() - creationTime < VALIDITY_MILLIS;
	}

	/** Returns the cached user. */
	public User access() {
		return user;
	}

	/** Returns the name of the cached user (e.g. for invalidating the cache entries of a user). */
	public String getUsernameWithoutAccess() {
		return user.getUsername();
	}
}
