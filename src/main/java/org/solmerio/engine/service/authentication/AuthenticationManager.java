package org.solmerio.engine.service.authentication;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.service.shared.data.User;

/**
 * Manages the authenticators of users. The authenticator of a user is stored as
 * definition "&lt;identifier&gt;:&lt;data&gt;"; the special identifier
 * {@value #DENY_ALL} blocks all logins of the user.
 */
public class AuthenticationManager {

	/** The authenticator identifier that blocks all logins. */
	public static final String DENY_ALL = "DenyAll";

	/** Separates the identifier from the data in an authenticator definition. */
	private static final String DEFINITION_SEPARATOR = ":";

	/** The singleton instance. */
	private static final AuthenticationManager INSTANCE = new AuthenticationManager();

	/** The registered authenticators by identifier. */
	private final Map<String, IUserAuthenticator> authenticatorsByIdentifier = new HashMap<>();

	/** Constructor. */
	private AuthenticationManager() {
		IUserAuthenticator hashedStored = new HashedStoredPasswordAuthenticator();
		authenticatorsByIdentifier.put(hashedStored.getAuthenticatorIdentifier(), hashedStored);
	}

	/** Returns the singleton instance. */
	public static AuthenticationManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns the authenticator with the given identifier or <code>null</code>
	 * if none is registered.
	 */
	public synchronized IUserAuthenticator getAuthenticator(String identifier) {
		return authenticatorsByIdentifier.get(identifier);
	}

	/**
	 * Returns whether the given authenticator definition allows the user to log
	 * in, i.e. names a registered authenticator.
	 */
	public synchronized boolean authenticatorAllowsLogin(String authenticatorDefinition) {
		if (authenticatorDefinition == null) {
			return false;
		}
		return authenticatorsByIdentifier.containsKey(getIdentifier(authenticatorDefinition));
	}

	/**
	 * Returns whether the password is the user's, as checked by the user's
	 * stored authenticator.
	 */
	public boolean isValidPassword(User user, String password) {
		IUserAuthenticator authenticator = null;
		if (user != null && user.getAuthenticator() != null) {
			authenticator = getAuthenticator(getIdentifier(user.getAuthenticator()));
		}
		return authenticator != null && password != null
				&& authenticator.isValidPassword(user.getAuthenticator(), password);
	}

	/**
	 * Returns the definition without its data (e.g. the password hash), so that
	 * it can be sent to clients.
	 */
	public String sanitizeAuthenticator(String authenticatorDefinition) {
		if (authenticatorDefinition == null) {
			return null;
		}
		return getIdentifier(authenticatorDefinition);
	}

	/** Returns the identifier part of an authenticator definition. */
	private static String getIdentifier(String authenticatorDefinition) {
		int separatorIndex = authenticatorDefinition.indexOf(DEFINITION_SEPARATOR);
		if (separatorIndex < 0) {
			return authenticatorDefinition;
		}
		return authenticatorDefinition.substring(0, separatorIndex);
	}

	/** Returns whether all logins of the given user are blocked. */
	public static boolean isDenyAll(User user) {
		return user != null && user.getAuthenticator() != null
				&& DENY_ALL.equals(getIdentifier(user.getAuthenticator()));
	}
}
