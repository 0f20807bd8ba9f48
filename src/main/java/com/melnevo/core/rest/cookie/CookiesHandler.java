package com.melnevo.core.rest.cookie;

import java.net.URI;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

/** Creates cookie stores from cookies given as strings (e.g. configured for a connector). */
public class CookiesHandler {

	/**
	 * Returns a cookie store with the given cookies, each given as <code>name=value</code>, valid for the host of
	 * the given URI. Strings without '=' are ignored.
	 */
	public static CookieStore getCookieStore(URI uri, List<String> cookies) {
		BasicCookieStore cookieStore = new BasicCookieStore();
		if (cookies == null) {
			return cookieStore;
		}
		for (String cookie : cookies) {
			int separator = cookie.indexOf('=');
			if (separator <= 0) {
				continue;
			}
			BasicClientCookie clientCookie = new BasicClientCookie(cookie.substring(0, separator).trim(),
					cookie.substring(separator + 1).trim());
			clientCookie.setDomain(uri.getHost());
			clientCookie.setPath("/");
			clientCookie.setSecure("https".equalsIgnoreCase(uri.getScheme()));
			cookieStore.addCookie(clientCookie);
		}
		return cookieStore;
	}
}
