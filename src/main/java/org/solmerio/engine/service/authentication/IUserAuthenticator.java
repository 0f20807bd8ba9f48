package org.solmerio.engine.service.authentication;

/**
 * An authenticator of users. The authenticator of a user is stored as
 * definition "&lt;identifier&gt;:&lt;data&gt;", e.g. the identifier of the
 * authenticator and a password hash.
 */
public interface IUserAuthenticator {

	/** Returns the identifier of this authenticator. */
	String getAuthenticatorIdentifier();

	/**
	 * Returns the authenticator definition for a user with the given password,
	 * i.e. the identifier followed by the data the authenticator needs.
	 */
	String generateNewAuthenticator(String password);

	/**
	 * Returns whether the password matches the given authenticator definition
	 * (as made by {@link #generateNewAuthenticator(String)}).
	 */
	boolean isValidPassword(String authenticatorDefinition, String password);
}
