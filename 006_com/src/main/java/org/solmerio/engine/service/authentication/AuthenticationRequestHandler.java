package org.solmerio.engine.service.authentication;

import com.google.common.collect.ImmutableSet;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.ws.rs.ForbiddenException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.util.IMultiPartFormDataProvider;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.CaseInsensitiveStringSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This class encapsulates the authentication mechanism used for incoming
 * requests.
 */
public class AuthenticationRequestHandler {

	/** Message broker message for invalidating the session cache for a user */
	private static final String INVALIDATE_SESSION_CACHE_FOR_USERS_MESSAGE = "invalidate-session-cache-user";

	/** Message broker message for invalidating the session cache for a token */
	private static final String INVALIDATE_SESSION_CACHE_FOR_TOKEN_MESSAGE = "invalidate-session-cache-token";

	/** Message broker message for invalidating the access token cache */
	private static final String INVALIDATE_ACCESS_TOKEN_CACHE_MESSAGE = "invalidate-access-token-cache";

	/**
	 * The name of the header to check with CSRF authentication.
	 *
	 * The header can have any content and is there purely to enforce that a
	 * browser will trigger a preflight CORS request even if the normal CORS
	 * rules would allow this request.
	 */
	private static final String CSRF_HEADER_NAME = "X-Requested-By";

	/** The name of the POST field to check with CSRF authentication. */
	private static final String MULTIPART_CSRF_TOKEN = "csrfToken";

	/** Methods to ignore for CSRF checks. */
	private static final Set<String> METHODS_TO_IGNORE = ImmutableSet.of("GET", "HEAD", "OPTIONS");

	/**
	 * How long the session is valid in hours. Can be configured via the system
	 * property com.melnevo.session-timeout.
	 */
	private static final int SESSION_TIMEOUT_IN_HOURS = Integer.getInteger("com.melnevo.session-timeout", 48);

	/**
	 * The duration of a newly created session.
	 */
	private static final Duration DEFAULT_EXPIRATION_DURATION = Duration.ofHours(SESSION_TIMEOUT_IN_HOURS);

	/**
	 * The duration by which sessions are extended when used.
	 */
	private static final Duration DEFAULT_EXTENSION_DURATION = Duration.ofHours(SESSION_TIMEOUT_IN_HOURS);

	/**
	 * the maximum number of session tokens to keep in memory waiting for
	 * expiration updates. If more than this amount of tokens are waiting, they
	 * all get flushed at once.
	 */
	private static final int MAXIMAL_SESSION_TOKENS_FOR_EXPIRATION = 100;

	/**
	 * Global switch to disable token and session based authentication. If
	 * enabled, access is automatically granted to anyone based on the built-in
	 * <code>admin</code> user. This should only be used for development
	 * purposes.
	 */
	private static final String AUTHENTICATION_DISABLED_PROPERTY = "com.melnevo.dev.disable-authentication";

	/**
	 * Whether authentication is disabled via
	 * {@link AuthenticationRequestHandler#AUTHENTICATION_DISABLED_PROPERTY}.
	 */
	private static final boolean AUTHENTICATION_DISABLED = Boolean.getBoolean(AUTHENTICATION_DISABLED_PROPERTY);

	/**
	 * Prefix used for basic authentication with base 64 encoded
	 * username/password combination.
	 *
	 * @see SecurityUtils#getBasicAuthenticationCredentials(String)
	 */
	public static final String BASIC_AUTHENTICATION_PREFIX = "Basic ";

	/**
	 * The period for how long the session should be maintained when the user
	 * clicks the "Stay logged in"-CheckBox.
	 */
	private static final Duration STAY_LOGGED_DURATION = Duration.ofDays(30);

	/**
	 * Cache for session tokens to avoid storage access for every request. Maps
	 * from session tokens to cache entry.
	 */
	private final Map<String, CachedUser> sessionCache = new LinkedHashMap<String, CachedUser>(1000, 0.6f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CachedUser> eldest) {
			return size() > 500;
		}
	};

	/**
	 * Cache for access keys to avoid storage access for every request. Maps
	 * from access tokens (username:access key) to cache entry.
	 */
	private final Map<String, CachedUser> accessKeyCache = new LinkedHashMap<String, CachedUser>(1000, 0.6f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CachedUser> eldest) {
			return size() > 500;
		}
	};

	/** Session tokens for which the expiration update is scheduled. */
	private final Set<String> sessionTokensMarkedForExpirationUpdate = new HashSet<>();

	/** User index */
	private final UserIndex userIndex;

	/** Session index */
	private final SessionIndex sessionIndex;

	/** Access key index */
	private final AccessKeyIndex accessKeyIndex;

	/**
	 * URL prefix, e.g. <code>/</code> or <code>/context/</code>
	 */
	private final String urlPrefix;

	/** Used for session cookie creation. */
	private final ServerConfiguration serverConfiguration;

	/** Abstracts the session cookie. */
	private final SessionCookie sessionCookie;

	/** Constructor. */
	public AuthenticationRequestHandler(SchemaAwareStorageSystem globalStorageSystem, String urlPrefix, int tcpPort,
			ServerConfiguration serverConfiguration, IMessageBroker messageBroker) throws StorageException {
		this.urlPrefix = urlPrefix;
		this.userIndex = globalStorageSystem.openGlobalIndex(UserIndex.class, null);
		this.sessionIndex = globalStorageSystem.openGlobalIndex(SessionIndex.class, null);
		this.accessKeyIndex = globalStorageSystem.openGlobalIndex(AccessKeyIndex.class, null);
		this.sessionCookie = new SessionCookie(tcpPort, serverConfiguration.getInstanceName());
		this.serverConfiguration = serverConfiguration;

		registerMessageHandlers(messageBroker);
	}

	/** Registers handlers for message broker messages. */
	private void registerMessageHandlers(IMessageBroker messageBroker) {
		messageBroker.registerListener(INVALIDATE_SESSION_CACHE_FOR_USERS_MESSAGE, usernames -> {
			synchronized (sessionCache) {
				List<String> userList = Arrays.asList(StringUtils.splitLines(usernames));
				Set<String> usersToInvalidate = new CaseInsensitiveStringSet(userList);
				sessionCache.values()
						.removeIf(cachedUser -> usersToInvalidate.contains(cachedUser.getUsernameWithoutAccess()));
			}
		});
		messageBroker.registerListener(INVALIDATE_SESSION_CACHE_FOR_TOKEN_MESSAGE, (token) -> {
			synchronized (sessionCache) {
				sessionCache.remove(token);
			}
		});
		messageBroker.registerListener(INVALIDATE_ACCESS_TOKEN_CACHE_MESSAGE, (x) -> {
			synchronized (accessKeyCache) {
				accessKeyCache.clear();
			}
		});
	}

	/**
	 * Authentication result for request context. Delegates to access tokens or
	 * session, depending on type of authentication used.
	 *
	 * @param requestContext            The request context.
	 * @param multiPartFormDataProvider Multipart data (only for session based
	 *                                  authentication).
	 */
	public User authenticate(ContainerRequestContext requestContext,
			IMultiPartFormDataProvider multiPartFormDataProvider, boolean targetRequiresLoggedInUser)
					throws ServiceException {
		try {
			if (AUTHENTICATION_DISABLED) {
				return userIndex.getValue("admin");
			}
			User user = authenticateViaBasicAuth(requestContext);
			if (user != null) {
				return user;
			}
			return authenticateViaSessionCookie(requestContext, multiPartFormDataProvider, targetRequiresLoggedInUser);
		} catch (StorageException e) {
			throw new InternalServiceException(
					"Failed to authenticate user due to storage problems: " + e.getMessage(), e);
		}
	}

	/**
	 * Authenticate based on basic auth user. Not used for HTML requests.
	 */
	private User authenticateViaBasicAuth(ContainerRequestContext requestContext) throws StorageException {
		if (HttpRequestUtils.isHtmlRequest(requestContext.getUriInfo().getPath())) {
			return null;
		}
		String authHeader = requestContext.getHeaderString(HttpHeaders.AUTHORIZATION);
		Pair<String, String> credentials = SecurityUtils.getBasicAuthenticationCredentials(authHeader);
		if (credentials == null) {
			return null;
		}
		return authenticateViaAccessToken(credentials.getFirst(), credentials.getSecond());
	}

	/**
	 * Authenticate given token based on server side access keys. Tries to use
	 * cache to reduce storage access.
	 */
	private User authenticateViaAccessToken(String username, String accessKey) throws StorageException {
		String cacheKey = username + ":" + accessKey;
		synchronized (accessKeyCache) {
			CachedUser cachedUser = accessKeyCache.get(cacheKey);
			if (cachedUser != null && cachedUser.isValid()) {
				return cachedUser.access();
			}
		}

		String storedKey = accessKeyIndex.getValue(username);
		if (storedKey != null && storedKey.equals(accessKey)) {
			User user = userIndex.getValue(username);
			if (AuthenticationManager.isDenyAll(user)) {
				user = null;
			}
			if (user != null) {
				synchronized (accessKeyCache) {
					accessKeyCache.put(cacheKey, new CachedUser(user));
				}
			}
			return user;
		}
		return null;
	}

	/**
	 * Clears the access token cache on all systems.
	 */
	public static void clearAccessTokenCache(IMessageBroker messageBroker) {
		messageBroker.sendMessage(INVALIDATE_ACCESS_TOKEN_CACHE_MESSAGE, "unused");
	}

	/**
	 * Invalidates all session caches for the given user on all systems.
	 */
	public static void invalidateSessionCacheForUser(String username, IMessageBroker messageBroker) {
		messageBroker.sendMessage(INVALIDATE_SESSION_CACHE_FOR_USERS_MESSAGE, username);
	}

	/**
	 * Invalidates all session caches for the given users on all systems.
	 */
	public static void invalidateSessionCacheForUsers(List<String> usernames, IMessageBroker messageBroker) {
		messageBroker.sendMessage(INVALIDATE_SESSION_CACHE_FOR_USERS_MESSAGE, StringUtils.concat(usernames, "\n"));
	}

	/**
	 * Authenticate via session cookie (and CSRF Token if required).
	 */
	private User authenticateViaSessionCookie(ContainerRequestContext requestContext,
			IMultiPartFormDataProvider multiPartFormDataProvider, boolean targetRequiresLoggedInUser)
					throws StorageException {
		String sessionToken = getSessionTokenAndValidateCsrfHeader(requestContext, multiPartFormDataProvider,
				targetRequiresLoggedInUser);
		if (sessionToken == null) {
			return null;
		}

		synchronized (sessionCache) {
			CachedUser cachedUser = sessionCache.get(sessionToken);
			if (cachedUser != null && cachedUser.isValid()) {
				return cachedUser.access();
			}
		}

		Long validUntil = sessionIndex.getValue(sessionToken);
		long now = DateUtils.getNow().getTime();
		if (validUntil != null && validUntil >= now) {
			User user = userIndex
					.getValue(SecurityUtils.splitUsernameAndPassword(sessionToken).getFirst());
			if (user == null) {
				return null;
			}

			if (validUntil < (now + DateUtils.daysToMilliseconds(1))) {
				// We don't update the session expiration directly, instead the token is
				// marked and its expiration is updated after the request.
				synchronized (sessionTokensMarkedForExpirationUpdate) {
					sessionTokensMarkedForExpirationUpdate.add(sessionToken);
				}
			}

			synchronized (sessionCache) {
				sessionCache.put(sessionToken, new CachedUser(user));
			}
			return user;
		}

		return null;
	}

	/**
	 * Returns the name and value of the session cookie for CSRF protection.
	 */
	public String getCsrfToken(ContainerRequestContext requestContext) {
		Optional<Cookie> cookie = Optional
				.ofNullable(requestContext.getCookies().get(sessionCookie.getSessionCookieName()));

		return cookie.map(Cookie::toString).orElse("");
	}

	/**
	 * Validate csrf header if required. Throws a {@link ForbiddenException} if
	 * the target requires a logged in user, the method is not ignored and neither
	 * the csrf header nor the form parameter match the session token.
	 *
	 * @return the session token or <code>null</code> if none was provided.
	 */
	private String getSessionTokenAndValidateCsrfHeader(ContainerRequestContext requestContext,
			IMultiPartFormDataProvider multiPartFormDataProvider, boolean targetRequiresLoggedInUser) {
		Optional<Cookie> cookie = Optional
				.ofNullable(requestContext.getCookies().get(sessionCookie.getSessionCookieName()));
		String sessionToken = cookie.map(Cookie::getValue).orElse(null);
		if (sessionToken == null) {
			return null;
		}

		// in some cases, the multi part provider is null, in all of those cases there is no form data
		// either
		boolean csrfHeaderMatchesSessionToken = Objects
				.equals(extractSessionToken(requestContext.getHeaderString(CSRF_HEADER_NAME)), sessionToken);
		boolean formParamMatchesSessionToken = multiPartFormDataProvider != null &&
				Objects
						.equals(extractSessionToken(
								multiPartFormDataProvider.getParameter(MULTIPART_CSRF_TOKEN).orElse(null)),
								sessionToken);
		if (targetRequiresLoggedInUser && !METHODS_TO_IGNORE.contains(requestContext.getMethod())
				&& !csrfHeaderMatchesSessionToken && !formParamMatchesSessionToken) {

			throw new ForbiddenException(
					"X-Requested-By header is missing for " + requestContext.getMethod() + " "
							+ requestContext.getUriInfo().getPath() + " with session based authentication!");
		}
		return sessionToken;
	}

	/**
	 * Extract session token from the content of the CSRF header.
	 */
	private String extractSessionToken(String csrfToken) {
		if (StringUtils.isEmpty(csrfToken)) {
			return null;
		}

		// the cookies are semicolon separated
		String[] cookieStrings = csrfToken.split(";\\s*");

		for (String cookie : cookieStrings) {
			String sessionCookiePrefix = sessionCookie.getSessionCookieName() + "=";

			if (cookie.startsWith(sessionCookiePrefix)) {
				return StringUtils.stripPrefix(cookie, sessionCookiePrefix);
			}
		}
		return null;
	}

	/**
	 * Creates a wrapper for the given {@link HttpResult} which adds a session
	 * cookie header for the given user.
	 */
	public HttpResult createSessionCookieHeader(User user, HttpResult result,
			ServerConfiguration serverConfiguration, SessionIndex sessionIndex, boolean stayLoggedIn)
					throws StorageException {
		String token = user.getUsername() + ":" + SecurityUtils.getRandomString(32);

		Duration sessionCookieMaxAge = DEFAULT_EXPIRATION_DURATION;
		if (stayLoggedIn) {
			sessionCookieMaxAge = STAY_LOGGED_DURATION;
		}
		sessionIndex.setValue(token, DateUtils.getNow().getTime() + sessionCookieMaxAge.toMillis());

		NewCookie newSessionCookie = sessionCookie.createSessionCookie(serverConfiguration, token,
				sessionCookieMaxAge.getSeconds());
		String cookieHeader = newSessionCookie.toString();
		Map<String, String> customHeaders = result.getCustomHeadersAsCopy();
		customHeaders.put(HttpHeaders.SET_COOKIE, cookieHeader);
		return new HttpResult(result.getStatusCode(), result.getMimeType(), result.isBinary(),
				result.getPayload(), customHeaders);
	}

	/**
	 * Removes the server side and client side record of a logged in user, this will
	 * cause the client to lose further access.
	 */
	public void removeSessionCookie(ContainerRequestContext requestContext, Response.ResponseBuilder result,
			SessionIndex sessionIndex, IMessageBroker messageBroker) throws StorageException {
		String token = Optional.ofNullable(requestContext.getCookies().get(sessionCookie.getSessionCookieName()))
				.map(Cookie::getValue).orElse(null);
		if (token != null) {
			sessionIndex.removeValue(token);
			// immediately invalidate all caches as the user has logged out
			messageBroker.sendMessage(INVALIDATE_SESSION_CACHE_FOR_TOKEN_MESSAGE, token);
		}
		result.cookie(sessionCookie.createSessionRemovalCookie(serverConfiguration));
	}

	/**
	 * Returns whether the given {@link HttpQuery} contains a valid session cookie.
	 */
	public boolean hasValidSessionCookie(HttpQuery query, SessionIndex sessionIndex) throws StorageException {
		String token = query.getCookieValue(sessionCookie.getSessionCookieName());
		if (token == null) {
			return false;
		}
		Long expirationTimestamp = sessionIndex.getValue(token);
		return expirationTimestamp != null && expirationTimestamp > DateUtils.getNow().getTime();
	}

	/**
	 * Updates the expiration date of the session from the current invocation in the
	 * session index and sends the updated cookie back to the client.
	 */
	public void updateSessionExpiration(ContainerRequestContext requestContext, ContainerResponseContext result)
			throws StorageException {
		Cookie cookie = requestContext.getCookies().get(sessionCookie.getSessionCookieName());
		if (cookie == null) {
			return;
		}
		String token = cookie.getValue();
		if (token == null) {
			return;
		}
		boolean updateExpiration;
		synchronized (sessionTokensMarkedForExpirationUpdate) {
			updateExpiration = sessionTokensMarkedForExpirationUpdate.remove(token);
			if (sessionTokensMarkedForExpirationUpdate.size() > MAXIMAL_SESSION_TOKENS_FOR_EXPIRATION) {
				sessionTokensMarkedForExpirationUpdate.clear();
			}
		}
		if (updateExpiration) {
			long newExpirationTime = DateUtils.getNow().getTime() + DEFAULT_EXTENSION_DURATION.toMillis();
			sessionIndex.setValue(token, newExpirationTime);

			NewCookie updatedCookie = sessionCookie.createSessionCookie(serverConfiguration, token,
					DEFAULT_EXTENSION_DURATION.getSeconds());
			result.getHeaders().add(HttpHeaders.SET_COOKIE, updatedCookie);
		}
	}

	/**
	 * Removes the CSRF field from multipart content as it is not an argument of
	 * the called service.
	 */
	@SuppressWarnings("NullAway")
	public static PairList<String, LazyMultiPartContent> filterOutCsrfToken(
			PairList<String, LazyMultiPartContent> multipartData) {
		if (multipartData == null) {
			return null;
		}
		return multipartData.filter(
				(argumentName, content) -> !argumentName.equals(MULTIPART_CSRF_TOKEN));
	}

}
