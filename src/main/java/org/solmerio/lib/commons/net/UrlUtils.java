package org.solmerio.lib.commons.net;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/** Utility methods for URLs and URIs. */
public class UrlUtils {

	/**
	 * Converts the URL into a URI. Characters that a URI does not allow unquoted (such as spaces in
	 * the path) are quoted.
	 */
	public static URI convertUriFromUrl(String url) throws URISyntaxException {
		try {
			return new URI(url);
		} catch (URISyntaxException e) {
			try {
				URL parsed = new URL(url);
				return new URI(parsed.getProtocol(), parsed.getUserInfo(), parsed.getHost(), parsed.getPort(),
						parsed.getPath(), parsed.getQuery(), parsed.getRef());
			} catch (MalformedURLException malformedException) {
				URISyntaxException exception = new URISyntaxException(url, malformedException.getMessage());
				exception.initCause(malformedException);
				throw exception;
			}
		}
	}
}
