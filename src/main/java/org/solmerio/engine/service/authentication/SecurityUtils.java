package org.solmerio.engine.service.authentication;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import org.solmerio.lib.commons.collections.Pair;

/** Utility methods for authentication. */
public class SecurityUtils {

	/** The prefix of the authorization header for basic authentication. */
	private static final String BASIC_PREFIX = "Basic ";

	/** The characters of random strings. */
	private static final String RANDOM_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	/** The random generator for random strings. */
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Returns user name and password from the given authorization header of
	 * basic authentication, or <code>null</code> if the header is missing or
	 * malformed.
	 */
	public static Pair<String, String> getBasicAuthenticationCredentials(String authorizationHeader) {
		if (authorizationHeader == null || !authorizationHeader.regionMatches(true, 0, BASIC_PREFIX, 0,
				BASIC_PREFIX.length())) {
			return null;
		}
		String decoded;
		try {
			decoded = new String(
					Base64.getDecoder().decode(authorizationHeader.substring(BASIC_PREFIX.length()).trim()),
					StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		return splitUsernameAndPassword(decoded);
	}

	/**
	 * Splits "&lt;user name&gt;:&lt;password&gt;" at the first colon. Returns
	 * <code>null</code> if there is no colon.
	 */
	public static Pair<String, String> splitUsernameAndPassword(String credentials) {
		int colonIndex = credentials.indexOf(':');
		if (colonIndex < 0) {
			return null;
		}
		return new Pair<>(credentials.substring(0, colonIndex), credentials.substring(colonIndex + 1));
	}

	/** Returns a cryptographically random string of letters and digits with the given length. */
	public static String getRandomString(int length) {
		StringBuilder builder = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			builder.append(RANDOM_CHARACTERS.charAt(RANDOM.nextInt(RANDOM_CHARACTERS.length())));
		}
		return builder.toString();
	}
}
