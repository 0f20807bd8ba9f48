package org.solmerio.engine.service.shared;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

/** Utility methods for service URLs and service input. */
public class ServiceUtils {

	/** Returns the URL with a trailing slash (added if missing). */
	public static String padSlash(String url) {
		if (url.endsWith("/")) {
			return url;
		}
		return url + "/";
	}

	/**
	 * Encodes the given string for use in a URL (query value or path segment).
	 * Spaces are encoded as "%20".
	 */
	public static String encodeURL(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
	}

	/**
	 * Returns an error message if the given identifier (described by the given
	 * name in the message) is invalid, i.e. empty or with leading or trailing
	 * whitespace.
	 */
	public static Optional<String> getErrorMessageForInvalidIdentifiers(String identifier, String description) {
		if (identifier == null || identifier.isEmpty()) {
			return Optional.of(description + " must not be empty");
		}
		if (!identifier.equals(identifier.trim())) {
			return Optional.of(description + " '" + identifier + "' must not start or end with whitespace");
		}
		return Optional.empty();
	}
}
