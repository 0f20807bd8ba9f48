package com.melnevo.core.authenticate.github;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.authenticate.base.NamedServer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.egit.github.core.Team;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.service.OrganizationService;
import org.eclipse.egit.github.core.service.TeamService;
import org.eclipse.egit.github.core.service.UserService;

/**
 * Helper functions for interacting with GitHub.
 *
 */
public class GitHubUtils {

	private static final String ACCESS_TOKEN_KEY = "access_token";

	private static final String URL_SEPARATOR = "/";

	private static final int REPOSITORY_URL_PATH_PARTS = 5;

	private static final String ACCESS_TOKEN_API_URL_SUFFIX = "login/oauth/access_token";

	/**
	 * Returns a pair of username and repository name combination from a given repository URL. Takes into account that
	 * if a URL contains the username multiple times (like https://username@github.com/username/repository) it is taken
	 * correctly.
	 *
	 * @return a pair with the user name as first part and the repository name as a second part if successful. If the
	 * help function fails it return {@link Optional#empty()}.
	 */
	public static Optional<Pair<String, String>> getUserAndRepositoryNameFromUrl(String url) {
		String[] urlParts = url.split(URL_SEPARATOR);

		// Anything other than exactly five parts is rejected. This covers a missing scheme or
		// extra path segments.
		if (urlParts.length != REPOSITORY_URL_PATH_PARTS) {
			return Optional.empty();
		}

		String userName = urlParts[urlParts.length - 2];
		String repositoryName = urlParts[urlParts.length - 1];
		return Optional.of(new Pair<>(userName, repositoryName));
	}

	/**
	 * Creates a client for an organization with the credentials given by the <code>organization</code> parameter.
	 */
	public static GitHubClient createOrganizationClient(
			NamedServer<GitHubOrganizationDescription> organization) {
		return createClient(organization.getDescription().username,
				organization.getDescription().password);
	}

	/**
	 * Creates a client for the specified user in case username and password are supplied.
	 */
	public static GitHubClient createClient(String username, String password) {
		// Credentials are set only when both username and password are non-empty. Otherwise the
		// client makes unauthenticated calls.
		GitHubClient gitHubClient = new GitHubClient();
		if (!StringUtils.isEmpty(username) && !StringUtils.isEmpty(password)) {
			gitHubClient.setCredentials(username, password);
		}
		return gitHubClient;
	}

	/** Creates a client with the given OAuth access token */
	public static GitHubClient createOAuthClient(String accessToken) {
		GitHubClient gitHubClient = new GitHubClient();
		gitHubClient.setOAuth2Token(accessToken);
		return gitHubClient;
	}

	/**
	 * Returns the user matching the given OAuth access token. If the user does not exist in Melnevo and
	 * <code>createIfNotExisting</code> is true, the user is created.
	 */
	public static Optional<User> getOrCreateAuthenticatedUser(String accessToken, boolean createIfNotExisting,
			UserIndex userIndex, IMessageBroker messageBroker) throws AuthenticationToolServiceException, StorageException {
		UserService service = new UserService(GitHubUtils.createOAuthClient(accessToken));
		try {
			org.eclipse.egit.github.core.User user = service.getUser();
			if (user == null) {
				return Optional.empty();
			}

			// The GitHub login is used as the Melnevo username.
			User melnevoUser = userIndex.getValue(user.getLogin());
			// When the user is missing and creation is off, the result is empty.
			if (melnevoUser == null && createIfNotExisting) {
				// User does not yet exist in Melnevo. However, since it can
				// authenticate via OAuth, we create it.
				melnevoUser = GitHubUtils.convertGitHubUser(user, null);
				userIndex.setUser(melnevoUser, messageBroker);
			}
			return Optional.ofNullable(melnevoUser);
		} catch (IOException e) {
			throw new AuthenticationToolServiceException("Failed to get authenticated user from GitHub", e);
		}
	}

	/**
	 * Updates the user behind the given username with the information available in GitHub. Also overtakes the
	 * gravatar hash, group membership definitions and additional details of an existing user. Returns the
	 * {@link User} if the user is part of the organization. Returns empty if the user is not part of the organization.
	 */
	public static Optional<User> updateOrImportUser(String userName,
			NamedServer<GitHubOrganizationDescription> GitHubOrganizationDescriptionNamedServer, UserIndex userIndex,
			IMessageBroker messageBroker) throws AuthenticationToolServiceException, StorageException {
		// Null means the user is not a member of the configured organization.
		User user = findUser(userName, GitHubOrganizationDescriptionNamedServer);
		if (user == null) {
			// The user is not part of the organization
			return Optional.empty();
		}

		User existingUser = userIndex.getValue(user.getUsername());
		// Name and email come fresh from GitHub. Gravatar hash, groups and additional details are
		// kept from the stored user. The stored hash replaces the avatar URL set during
		// conversion.
		if (existingUser != null) {
			// The user already exists, so we copy its settings
			user.setGravatarHash(existingUser.getGravatarHash());
			user.setGroupIds(existingUser.getGroupIds());
			HashMap<String, String> details = existingUser.getAdditionalDetailsMap();
			user.getAdditionalDetailsMap().putAll(details);
		}
		// Stored for both new and existing users. An existing user is replaced by the merged
		// object.
		userIndex.setUser(user, messageBroker);
		return Optional.of(user);
	}

	/**
	 * Finds the specified user in the given {@link GitHubOrganizationDescription} The user must be part of the
	 * organization.
	 */
	private static User findUser(String username,
			NamedServer<GitHubOrganizationDescription> gitHubOrganizationDescriptionNamedServer)
			throws AuthenticationToolServiceException {
		GitHubClient client = createOrganizationClient(gitHubOrganizationDescriptionNamedServer);
		OrganizationService organizationService = new OrganizationService(client);
		try {
			// Membership is checked first, so non-members are never looked up.
			if (!organizationService.isMember(
					gitHubOrganizationDescriptionNamedServer.getDescription().organizationName, username)) {
				// The user is not part of the organization
				return null;
			}
			UserService userService = new UserService(client);
			org.eclipse.egit.github.core.User user = userService.getUser(username);
			return GitHubUtils.convertGitHubUser(user, gitHubOrganizationDescriptionNamedServer.getName());
		} catch (IOException e) {
			throw new AuthenticationToolServiceException("Fetching user failed!", e);
		}
	}

	/**
	 * Converts a {@link org.eclipse.egit.github.core.User} to a {@link User}. If set, the user's avatar URL is used
	 * as gravatar hash.
	 *
	 * @param organizationName
	 *            if not empty, included in the authenticator of the user
	 */
	private static User convertGitHubUser(org.eclipse.egit.github.core.User user, String organizationName) {
		Pair<String, String> fullName = GitHubUtils.parseFullName(user.getName());
		// With an organization name the authenticator also encodes the organization, so users
		// imported per organization are told apart.
		String authenticator = "GitHubOAuth";
		if (!StringUtils.isEmpty(organizationName)) {
			authenticator = AuthenticationToolUtils.buildAuthenticator(authenticator, organizationName);
		}
		User melnevoUser = new User(user.getLogin(), fullName.getFirst(), fullName.getSecond(),
				StringUtils.emptyIfNull(user.getEmail()), authenticator);
		// The avatar URL itself is stored in the gravatar hash field.
		String gravatarId = user.getAvatarUrl();
		if (!StringUtils.isEmpty(gravatarId)) {
			melnevoUser.setUsesGravatar(true);
			melnevoUser.setGravatarHash(gravatarId);
		}
		return melnevoUser;
	}

	/**
	 * Finds the specified team in the given {@link GitHubOrganizationDescription} and return an {@link UserGroup} if
	 * the team was found. Otherwise an exception is thrown.
	 */
	public static UserGroup findTeam(String teamName,
			NamedServer<GitHubOrganizationDescription> gitHubOrganizationDescription)
			throws AuthenticationToolServiceException {
		Optional<Team> team = getTeam(teamName, gitHubOrganizationDescription);
		// Unlike getUserNamesFromGroup, a missing team is an error here.
		if (!team.isPresent()) {
			throw new AuthenticationToolServiceException("Group " + teamName + " was not found!");
		}
		// getTeam matched by exact name, so the team name and the given name are equal.
		return new UserGroup(team.get().getName(), EAuthenticationTool.GITHUB, teamName,
				gitHubOrganizationDescription.getName());
	}

	/** Fetches the names of all users from the specified group. */
	public static List<String> getUserNamesFromGroup(
			NamedServer<GitHubOrganizationDescription> gitHubOrganizationDescription, UserGroup group)
			throws AuthenticationToolServiceException {
		// The group name is used as the team name. A team that no longer exists yields an empty
		// list rather than an error.
		Optional<Team> team = getTeam(group.getName(), gitHubOrganizationDescription);
		if (!team.isPresent()) {
			return CollectionUtils.emptyList();
		}
		GitHubClient client = createOrganizationClient(gitHubOrganizationDescription);
		TeamService teamService = new TeamService(client);
		try {
			List<org.eclipse.egit.github.core.User> users = teamService.getMembers(team.get().getId());
			return CollectionUtils.map(users, user -> user.getLogin());
		} catch (IOException e) {
			throw new AuthenticationToolServiceException("Fetching users from group '" + group.getName() + "' failed!",
					e);
		}
	}

	/**
	 * Tries to find the specified team in the given {@link GitHubOrganizationDescription}. Returns the found team. If
	 * the team was not found, {@link Optional#empty} is returned.
	 */
	private static Optional<Team> getTeam(String teamName,
			NamedServer<GitHubOrganizationDescription> gitHubOrganizationDescription)
			throws AuthenticationToolServiceException {
		GitHubClient client = createOrganizationClient(gitHubOrganizationDescription);
		TeamService teamService = new TeamService(client);
		try {
			List<Team> teams = teamService
					.getTeams(gitHubOrganizationDescription.getDescription().organizationName);
			// Exact, case-sensitive match on the team name. The first match wins.
			for (Team team : teams) {
				if (team.getName().equals(teamName)) {
					return Optional.of(team);
				}
			}
		} catch (IOException e) {
			throw new AuthenticationToolServiceException("Fetching group failed!", e);
		}
		return Optional.empty();
	}

	/** Returns whether the specified team exists in the given organization. */
	public static boolean teamExists(NamedServer<GitHubOrganizationDescription> organization, String teamName)
			throws AuthenticationToolServiceException {
		return getTeam(teamName, organization).isPresent();
	}

	/**
	 * Parse the first and last name from a GitHub full name. The rule is simply that the last name is the part of the
	 * string after the <i>first</i> run of spaces. This is all done without regard for "da Vinci", "de Beer", and all
	 * the other last names with whitespace in them. Returns a pair of (firstname, lastname). If the full name is <code>
	 * null</code>, or empty, both parts of the pair will be empty. If we have a single name, this will act as first name only.
	 */
	/* package */
	static Pair<String, String> parseFullName(String fullName) {
		// Null and empty both give two empty strings.
		if (StringUtils.isEmpty(fullName)) {
			return new Pair<>("", "");
		}

		// Trimming first keeps leading spaces from producing an empty first name.
		fullName = fullName.trim();
		// Limit 2 splits only at the first run of spaces. For example, "Ada  King Lovelace" gives
		// "Ada" and "King Lovelace".
		String[] parts = fullName.split(" +", 2);
		if (parts.length == 1) {
			return new Pair<>(fullName, "");
		}
		return new Pair<>(parts[0], parts[1]);
	}

	/**
	 * Loads the configured GitHub application. If none is configured, throws the exception created by the given
	 * factory or returns null if no factory is given.
	 */
	public static <X extends Exception> GitHubApplicationDescription loadConfiguredApplication(
			ServerOptionIndex optionIndex, Function<String, X> exceptionFactory) throws X, StorageException {

		ServerOptionRegistry serverRegistry = ServerOptionRegistry.getInstance();
		GitHubApplicationDescription applicationDescription = serverRegistry
				.getServerOption("auth.github.application", GitHubApplicationDescription.class, optionIndex);
		// An unset option and a description that is not configured are treated the same.
		if (applicationDescription == null || !applicationDescription.isConfigured()) {
			// With a null factory the caller gets null and must check for it.
			if (exceptionFactory != null) {
				throw exceptionFactory.apply(
						"GitHub integration not configured. Please ask your administrator to configure GitHub support first.");
			} else {
				return null;
			}
		}
		return applicationDescription;
	}

	/**
	 * Tries to request an access token from GitHub. Returns the requested access token. If an error occurs, an
	 * exception is thrown.
	 */
	public static String requestAccessToken(String authenticationCode,
			GitHubApplicationDescription applicationDescription) throws ServiceCallException {
		HttpPost postRequest = new HttpPost(
				StringUtils.ensureEndsWith(applicationDescription.serverUrl, URL_SEPARATOR) + ACCESS_TOKEN_API_URL_SUFFIX);
		try {
			StringEntity content = new StringEntity(JsonUtils.serializeToJSON(
					new AccessTokenRequestContent(authenticationCode, applicationDescription.clientId,
							applicationDescription.clientSecret)));
			content.setContentType(EMimeType.JSON.getType());
			postRequest.setEntity(content);
		} catch (UnsupportedEncodingException e) {
			throw new ServiceCallException("Serializing request data failed", e);
		}
		// try-with-resources closes the client on every path, including the thrown exceptions.
		try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
			HttpResponse response = client.execute(postRequest);
			// Any status other than 200, redirects included, is treated as failure.
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new ServiceCallException("Executing request failed: " + response.getStatusLine());
			}
			// The body is parsed as URL-encoded form pairs, not as JSON, even though the request
			// is sent as JSON.
			return URLEncodedUtils.parse(response.getEntity()).stream()
					.filter(pair -> pair.getName().equals(ACCESS_TOKEN_KEY)).findFirst()
					.orElseThrow(() -> new ServiceCallException("Service call response does not contain an access token"))
					.getValue();
		} catch (IOException e) {
			throw new ServiceCallException("Http request failed", e);
		}
	}

	/** Request body for the OAuth access token request. */
	private static final class AccessTokenRequestContent {
		private String client_id;
		private String client_secret;
		private String code;

		public AccessTokenRequestContent(String code, String clientId, String clientSecret) {
			this.code = code;
			client_id = clientId;
			client_secret = clientSecret;
		}
	}
}
