package com.melnevo.index.repository.git.github;

import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.core.authenticate.github.GithubMachineManClient;
import com.melnevo.core.authenticate.index.AccessTokenIndex;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.function.Function;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ISolmeRioParameterObject;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.net.UrlUtils;
import org.eclipse.egit.github.core.client.GitHubClient;

/**
 * A {@link ISolmeRioParameterObject} that provides access to the GitHub API client. Takes care of creating a
 * GitHub client with a proper authorization token.
 */
public class GitHubClientHelper implements ISolmeRioParameterObject {

	/**
	 * Expected as "<organization or user>/<repository>", since splitRepositoryName rejects names
	 * without a slash.
	 */
	@ASolmeRioFieldParameter(parameter = "github-repository", attribute = "name")
	public String repositoryName;

	@ASolmeRioFieldParameter(parameter = "github-installations", attribute = "r-global")
	public GitHubInstallationIndex installationIndex;

	private GitHubApplicationDescription applicationDescription;
	private GithubMachineManClient machineManClient;
	/**
	 * These three fields are only set by ensureInitialized and are meaningful only once
	 * initialized is true.
	 */
	private long installationId;

	/** Creates an empty client helper that can be used as {@link ISolmeRioParameterObject}. */
	public GitHubClientHelper() {
	}

	/** Set to true once {@link #ensureInitialized} executed. */
	private boolean initialized = false;

	/**
	 * Constructs a client helper for the given repository name and installation index. Allows manually setting this
	 * objects attributes.
	 * 
	 * @param repositoryName
	 *            name of the repository to retrieve a client for.
	 * @param installationIndex
	 *            index to use for retrieving the installation id for the repository.
	 */
	public GitHubClientHelper(String repositoryName, GitHubInstallationIndex installationIndex) {
		this.repositoryName = repositoryName;
		this.installationIndex = installationIndex;
	}

	/**
	 * Returns an installation token for talking to the GitHub API within this repository.
	 * 
	 * @throws StorageException
	 *             internal error.
	 * @throws ServiceCallException
	 *             failed to call GitHub API.
	 */
	public <X extends Exception> String getInstallationToken(ServerOptionIndex optionIndex,
			AccessTokenIndex accessTokenIndex, Function<String, X> exceptionFactory)
			throws X, StorageException, ServiceCallException {
		// After initialization, each call asks the machine-man client for a token for the stored
		// installation.
		ensureInitialized(optionIndex, accessTokenIndex, exceptionFactory);
		return machineManClient.getInstallationToken(installationId);
	}

	/**
	 * Initializes the client if not done already.
	 *
	 * @throws StorageException
	 *             thrown if accessing the globally configured {@link GitHubInstallationIndex}, {@link ServerOptionIndex}
	 *             or {@link AccessTokenIndex} failed.
	 */
	private <X extends Exception> void ensureInitialized(ServerOptionIndex optionIndex,
			AccessTokenIndex accessTokenIndex, Function<String, X> exceptionFactory) throws X, StorageException {
		// Later calls skip all lookups, so changes to the configured application or installations
		// are not picked up by this instance.
		if (initialized) {
			return;
		}

		applicationDescription = GitHubUtils.loadConfiguredApplication(optionIndex, exceptionFactory);
		String organizationOrUser = splitRepositoryName(repositoryName, exceptionFactory).getFirst();

		machineManClient = new GithubMachineManClient(applicationDescription, accessTokenIndex);
		// This only consults the stored installation index and never refreshes it from GitHub. An
		// unknown organization fails through exceptionFactory.
		installationId = installationIndex.getInstallationForOrganization(organizationOrUser).orElseThrow(
				() -> exceptionFactory.apply("No installation found for organization or user " + organizationOrUser));

		// Set last, so an exception in any step above leaves the helper uninitialized and the next
		// call starts over.
		initialized = true;
	}

	/**
	 * Splits a repository name of the form {@code <organization or user>/<repository>} into its two parts.
	 * 
	 * @throws X
	 *             if the name contains no slash.
	 */
	public static <X extends Exception> Pair<String, String> splitRepositoryName(String repositoryName,
			Function<String, X> exceptionFactory) throws X {
		// With a limit of 2, further slashes stay in the repository part: "org/a/b" gives ("org",
		// "a/b"). "org/" gives ("org", "") and is accepted. An empty name yields one part and
		// throws.
		String[] parts = repositoryName.split("/", 2);
		if (parts.length < 2) {
			throw exceptionFactory
					.apply("Invalid repository name. Expected name cannot be empty and must contain a slash!");
		}

		return Pair.createPair(parts[0], parts[1]);
	}

	/**
	 * Returns a {@link GitHubClient} for interacting with the GitHub API with access to this repository.
	 *
	 * @throws StorageException
	 *             internal error.
	 * @throws ServiceCallException
	 *             failed to call GitHub API.
	 */
	public <X extends Exception> GitHubClient createGitHubClient(ServerOptionIndex optionIndex,
			AccessTokenIndex accessTokenIndex, Function<String, X> exceptionFactory)
			throws X, StorageException, ServiceCallException {
		ensureInitialized(optionIndex, accessTokenIndex, exceptionFactory);

		// The second ensureInitialized call inside getInstallationToken returns immediately. The
		// token is still requested anew for every client.
		GitHubClient client = createGitHubClient(applicationDescription, exceptionFactory);
		client.setOAuth2Token(getInstallationToken(optionIndex, accessTokenIndex, exceptionFactory));
		return client;
	}

	/**
	 * Creates a GitHub client without authentication.
	 * 
	 * @throws X
	 *             if configured server url is malformed.
	 */
	public static <X extends Exception> GitHubClient createGitHubClient(
			GitHubApplicationDescription applicationDescription, Function<String, X> exceptionFactory) throws X {
		// For public GitHub, the library's default host is used.
		if (applicationDescription.isPublicGitHub()) {
			return new GitHubClient();
		} else {
			try {
				URL url = new URL(applicationDescription.serverUrl);
				// Only host, port and protocol of the server URL are used, so any path in it is
				// dropped. Without an explicit port, getPort() returns -1 and that value is passed
				// on unchanged.
				return new GitHubClient(url.getHost(), url.getPort(), url.getProtocol());
			} catch (MalformedURLException e) {
				throw exceptionFactory.apply(
						"Invalid GitHub url " + applicationDescription.serverUrl + ": " + e.getMessage());
			}
		}
	}

	/**
	 * Returns the clone URL for accessing this repository via git.
	 *
	 * @throws StorageException
	 *             internal error.
	 * @throws ServiceCallException
	 *             failed to call GitHub API.
	 */
	public <X extends Exception> URI getRepositoryUrl(ServerOptionIndex optionIndex, AccessTokenIndex accessTokenIndex,
			Function<String, X> exceptionFactory) throws X, StorageException, ServiceCallException {
		ensureInitialized(optionIndex, accessTokenIndex, exceptionFactory);
		// Only the repository part is matched against the repositories the installation can
		// access.
		String name = splitRepositoryName(repositoryName, exceptionFactory).getSecond();
		try {
			GithubMachineManClient.InstallationRepository repository = machineManClient
					.getInstallationRepositories(installationId)
					.getRepositoryByName(name)
					.orElseThrow(() -> exceptionFactory.apply(
							"Repository " + repositoryName + " not found. This either does not exist or the installation "
									+ "is not allowed to access the repository."));
			return UrlUtils.convertUriFromUrl(repository.getCloneUrl());
		} catch (URISyntaxException e) {
			throw exceptionFactory.apply("Could not create repository URI: " + e.getMessage());
		}

	}
}
