package org.solmerio.engine.service.authentication;

import javax.ws.rs.core.NewCookie;

import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Wraps the <code>melnevo-session</code> cookie that allows to keep users
 * logged in.
 */
class SessionCookie {

	/**
	 * The base name of the melnevo session cookie. The TCP port (and the
	 * instance name, if set) get appended to ensure different deployments of
	 * Melnevo on the same server do not interfere with each other.
	 */
	private static final String SESSION_COOKIE_NAME = "melnevo-session";

	/** The effective session cookie name. Use {@link #getSessionCookieName} */
	private final String sessionCookieName;

	/** Constructor. */
	public SessionCookie(int port, String instanceName) {
		String instanceNameSuffix = "";
		if (!StringUtils.isEmpty(instanceName)) {
			instanceNameSuffix = "-" + instanceName.toLowerCase().replaceAll("\\s", "");
		}

		sessionCookieName = SESSION_COOKIE_NAME + "-" + port + instanceNameSuffix;
	}

	/** Returns the session cookie name. */
	public String getSessionCookieName() {
		return sessionCookieName;
	}

	/** Creates a session cookie. */
	public NewCookie createSessionCookie(ServerConfiguration serverConfiguration, String token, long maxAge) {
		String path = StringUtils.ensureStartsWith(serverConfiguration.getUrlPrefix(), "/");
		boolean secure = serverConfiguration.isHttpsConfigured();
		boolean httpOnly = true;
		return new NewCookie(getSessionCookieName(), token, path, null,
				NewCookie.DEFAULT_VERSION, null, (int) maxAge, null, secure, httpOnly);
	}

	/**
	 * Creates a session cookie that will get removed immediately (due to the
	 * expiration date it will get deleted by the browser).
	 */
	public NewCookie createSessionRemovalCookie(ServerConfiguration serverConfiguration) {
		return createSessionCookie(serverConfiguration, "invalid", 0);
	}

}
