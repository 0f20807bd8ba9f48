package org.solmerio.engine.service.shared.client;

import java.time.Duration;

/** The URL of a server and the credentials used to call its services. */
public class ServerDetails {

	/** The default timeout for service calls in seconds. */
	private static final int DEFAULT_TIMEOUT_SECONDS = 60;

	/** The URL of the server. */
	private final String url;

	/** The user name. */
	private final String username;

	/** The password or access key. */
	private final String password;

	/** The timeout for service calls in seconds. */
	private final int timeoutSeconds;

	/** Constructor using the default timeout. */
	public ServerDetails(String url, String username, String password) {
		this(url, username, password, DEFAULT_TIMEOUT_SECONDS);
	}

	/** Constructor. */
	public ServerDetails(String url, String username, String password, int timeoutSeconds) {
		this.url = url;
		this.username = username;
		this.password = password;
		this.timeoutSeconds = timeoutSeconds;
	}

	/** Returns the URL of the server. */
	public String getUrl() {
		return url;
	}

	/** Returns the user name. */
	public String getUsername() {
		return username;
	}

	/** Returns the password or access key. */
	public String getPassword() {
		return password;
	}

	/** Returns the timeout for service calls in seconds. */
	public int getTimeoutSeconds() {
		return timeoutSeconds;
	}

	/** Returns a copy of these details with the given timeout (rounded up to full seconds). */
	public ServerDetails withTimeOut(Duration timeout) {
		int seconds = (int) Math.min(Integer.MAX_VALUE, (timeout.toMillis() + 999) / 1000);
		return new ServerDetails(url, username, password, seconds);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return username + "@" + url;
	}
}
