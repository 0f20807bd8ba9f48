package com.melnevo.index.repository.git;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import java.util.Optional;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.IProfilingMonitor;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.base.RepositoryConnectorBaseParameterStep;
import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.repository.base.AccountBasedRepositoryConnectorBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * {@link IRepositoryConnector} for a GIT content-repository.
 */
public class GitRepositoryConnector extends AccountBasedRepositoryConnectorBase {

	/** Id of the project */
	@ASolmeRioFieldParameter(parameter = "project-id", attribute = "value", optional = true, description = "Id of the project")
	public String projectId = null;

	/** Repository root URL */
	@ASolmeRioFieldParameter(parameter = "repository", attribute = "url", description = "Repository root URL", optional = false)
	public String url;

	/** Branch name for Git remote repository */
	@ASolmeRioFieldParameter(parameter = "git-repository", attribute = "branch", optional = true, description = "Branch name for Git remote repository.")
	public String branchName = null;

	/**
	 * Off by default; the descriptor passes its own value as the "include-sub-modules.value" block
	 * parameter.
	 */
	@ASolmeRioFieldParameter(parameter = "include-sub-modules", attribute = "value", optional = true, description = "Whether to include submodules.")
	public boolean includeSubModules = false;

	/**
	 * Defaults to 10, the same default the descriptor uses for "sub-module-recursion-depth.value".
	 */
	@ASolmeRioFieldParameter(parameter = "sub-module-recursion-depth", attribute = "value", optional = true, description = "The recursion depth while analyzing submodules.")
	public int subModuleRecursionDepth = 10;

	/** Index used for storing meta-information */
	@ASolmeRioFieldParameter(parameter = "git-repository-infos", attribute = "rw-index", description = "Index used for storing meta-information.")
	public GitRepositoryInfoIndex gitInfoIndex;

	/** The Git parameters in step form, filled from the step annotations of their fields. */
	@StepParameterObject
	protected GitRepositoryConnectorParameterStep gitParameters = new GitRepositoryConnectorParameterStep();

	/** Returns the parameters that all connectors share, from the settings of this connector. */
	public RepositoryConnectorBaseParameterStep getBaseParameters() {
		return RepositoryConnectorBaseParameterStep
				.builder(connectionIdentifier, branchName == null ? defaultBranchName : branchName)
				.withBranchPattern(branchPatternSupport).withBranchingEnabled(branchingEnabled)
				.withStartRevision(startDateOrRevision).withEndRevision(endDateOrRevision).withProjectId(projectId)
				.withCodePatterns(codePatternSupport, testCodePatternSupport).build();
	}

	/**
	 * Creates the connection from the step parameters, with the credentials of the account (none without account).
	 */
	public IRepositoryConnection createConnection(IProfilingMonitor profilingMonitor, ICancelable cancelable)
			throws RepositoryException {
		AccountCredentialsOption accountCredentials = getAccountCredentials();
		return new GitRepositoryConnection(getBaseParameters(), gitParameters, getRepositoryUri(url, pathSuffix),
				accountCredentials == null ? null : accountCredentials.username,
				accountCredentials == null ? null : accountCredentials.password, getPrivateKeyOption(), cancelable);
	}

	/** Returns the SSH private key named by the Git parameters, if one is named. */
	protected Optional<GitPrivateKeyOption> getPrivateKeyOption() throws RepositoryException {
		if (gitParameters.getSshKeyIdentifier() == null) {
			return Optional.empty();
		}
		return getPrivateKeyOption(serverOptionIndex, gitParameters.getSshKeyIdentifier(), accountIdentifier);
	}

	/**
	 * Returns the SSH private key stored under the given key id, if there is one.
	 *
	 * @throws RepositoryException
	 *             if the server options can't be read.
	 */
	public static Optional<GitPrivateKeyOption> getPrivateKeyOption(ServerOptionIndex serverOptionIndex,
			String privateKeyId, String accountIdentifier) throws RepositoryException {
		try {
			return Optional.ofNullable(ServerOptionRegistry.getInstance().getServerMultiOption(
					GitPrivateKeyOption.OPTION_NAME, privateKeyId, GitPrivateKeyOption.class, serverOptionIndex));
		} catch (StorageException e) {
			throw new RepositoryException("Could not read the private key for account " + accountIdentifier, e);
		}
	}

	/** {@inheritDoc} */
	protected IRepositoryConnection createConnection(ILogger logger)
			throws RepositoryException {
		// Both stay null when no account credentials are configured, and the connection then gets
		// null for them.
		String username = null;
		String accountPassword = null;
		AccountCredentialsOption accountCredentials = getAccountCredentials();
		if (accountCredentials != null) {
			username = accountCredentials.username;
			accountPassword = accountCredentials.password;
		}
		// The argument order must match the GitRepositoryConnection constructor, since several
		// arguments share a type.
		return new GitRepositoryConnection(connectionIdentifier, branchName == null ? defaultBranchName : branchName,
				codePatternSupport, testCodePatternSupport, startDateOrRevision, endDateOrRevision,
				branchingEnabled, branchPatternSupport, getRepositoryUri(url, pathSuffix),
				username, accountPassword,
				getWorkingDirectory(), projectId,
				gitInfoIndex, includeSubModules,
				subModuleRecursionDepth, getPrivateKeyOption(), gitParameters, logger);
	}

	/** Returns the configured working directory. */
	protected String getWorkingDirectory() throws RepositoryException {
		try {
			// Reads the server option "ts.working.directory"; a StorageException becomes a
			// RepositoryException that tells the user where to configure it.
			MelnevoWorkingDirectoryOption workingDirectoryOption = ServerOptionRegistry
					.getInstance()
					.getServerOption(
							"ts.working.directory",
							MelnevoWorkingDirectoryOption.class, serverOptionIndex);

			return workingDirectoryOption.workingDirectory;
		} catch (StorageException e) {
			throw new RepositoryException(
					"No working directory configured. Please configure one under Admin > Settings",
					e);
		}
	}

	/**
	 * Returns the URI of the Git repository that is reached by appending the given repository name or path suffix to
	 * the given (account) URI, joined by a single slash. Without a name or suffix, the given URI itself is returned.
	 *
	 * @throws RepositoryException
	 *             if the resulting string is not a valid URI.
	 */
	public static URI getRepositoryUri(String uri, String repositoryNameOrPathSuffix) throws RepositoryException {
		String repositoryUri = uri;
		if (!StringUtils.isEmpty(repositoryNameOrPathSuffix)) {
			repositoryUri = StringUtils.stripSuffix(uri, "/") + "/"
					+ StringUtils.stripPrefix(repositoryNameOrPathSuffix, "/");
		}
		try {
			return new URI(repositoryUri);
		} catch (URISyntaxException e) {
			throw new RepositoryException("Invalid Git repository URI: " + repositoryUri, e);
		}
	}

	/** Returns the configured repository URL. */
	protected URL getRepositoryURL() throws RepositoryException {
		try {
			return new URL(url);
		} catch (MalformedURLException e) {
			throw new RepositoryException(e);
		}
	}

}
