package com.melnevo.index.utils;

/**
 * Base class of the clients of the REST API of an external server: holds the base URL of the server and the
 * credentials used to log in.
 */
public abstract class RestClientBase {

	/** The base URL of the server, always ending with a slash. */
	protected final String url;

	/** The name of the user to log in with. */
	protected final String userName;

	/** The password of the user. */
	protected final String password;

	/** Constructor; a slash is appended to the URL if it has none at its end. */
	protected RestClientBase(String url, String userName, String password) {
		if (url.endsWith("/")) {
			this.url = url;
		} else {
			this.url = url + "/";
		}
		this.userName = userName;
		this.password = password;
	}
}
