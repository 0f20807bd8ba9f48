package com.melnevo.core.authenticate.base;

/** Helper functions shared by the authentication tools. */
public class AuthenticationToolUtils {

	/** Separator between the authenticator type and the configured server name. */
	public static final String AUTHENTICATOR_SEPARATOR = ":";

	/**
	 * Builds the authenticator string stored with a user, which names both the kind of authenticator (e.g.
	 * "GitHubOAuth") and the configured server (e.g. the organization) that imported the user.
	 */
	public static String buildAuthenticator(String authenticatorType, String serverName) {
		return authenticatorType + AUTHENTICATOR_SEPARATOR + serverName;
	}
}
