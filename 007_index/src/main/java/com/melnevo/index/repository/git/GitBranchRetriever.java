package com.melnevo.index.repository.git;

import com.melnevo.index.repository.IBranchRetriever;
import com.melnevo.index.repository.git.GitUtils.MelnevoGitCredentialsProvider;

import java.io.File;
import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.EGitProtocol;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.LsRemoteCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;

/**
 * Provide all remote branches of a Git repository.
 */
public class GitBranchRetriever implements IBranchRetriever {

	protected final ServerOptionIndex serverOptionIndex;

	private final String repositoryNameOrPathSuffix;

	/**
	 * Configures a branch retriever for a Git repository.
	 * 
	 * @param repositoryNameOrPathSuffix the suffix to append to the path to locate the actual Git repository (e.g. .git)
	 */
	public GitBranchRetriever(ServerOptionIndex serverOptionIndex, String repositoryNameOrPathSuffix) {
		this.serverOptionIndex = serverOptionIndex;
		this.repositoryNameOrPathSuffix = repositoryNameOrPathSuffix;
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> fetchBranches(boolean projectExists, String username, ExternalCredentials credentials,
			ConnectorConfiguration connectorConfiguration) throws RepositoryException, ProjectConfigurationException {
		// Subclasses change only the base URI through getRepositoryUri; the configured suffix is
		// always combined with it before branches are fetched.
		return fetchBranchesAtUri(credentials, connectorConfiguration, GitRepositoryConnector.getRepositoryUri(
				getRepositoryUri(credentials, connectorConfiguration), repositoryNameOrPathSuffix));
	}

	/**
	 * Returns the Git repository URI that should be used for retrieving branches.
	 * 
	 * @param credentials credentials for repository access.
	 * @param connectorConfiguration connector configuration.
	 */
	protected String getRepositoryUri(ExternalCredentials credentials, ConnectorConfiguration connectorConfiguration)
			throws ProjectConfigurationException, RepositoryException {
		// By default the URI stored with the credentials; subclasses may derive it from the
		// connector configuration instead.
		return credentials.uri;
	}

	/**
	 * Internal fetch branches at the given URL.
	 * 
	 * @param credentials credentials for repository access.
	 * @param connectorConfiguration connector configuration.
	 * @param repositoryUri the resolved repository URI.
	 * @return the branch names.
	 */
	protected Set<String> fetchBranchesAtUri(ExternalCredentials credentials,
			ConnectorConfiguration connectorConfiguration, URI repositoryUri) throws RepositoryException, ProjectConfigurationException {
		EGitProtocol protocol = GitPreviewUtils.getGitProtocol(repositoryUri);

		// If it is a local Git repository simply list all branches.
		if (protocol == EGitProtocol.FILE) {
			return getBranchesFromLocalGitRepository(repositoryUri);
		}

		// Every protocol other than file takes the remote path; the key ID option may be empty,
		// and then no private key is looked up.
		return getBranchesFromRemoteGitRepository(protocol, credentials, repositoryUri,
				connectorConfiguration.getOptionValue("SSH Private Key ID"));
	}

	/**
	 * Get all branches of a local Git repository.
	 * 
	 * @param uri the URI of the local repository.
	 * @return all local branches of the Git repository.
	 */
	private static Set<String> getBranchesFromLocalGitRepository(URI uri) throws RepositoryException {
		Set<String> branches = getRefs(uri).stream().map(ref -> {
			String branchName = ref.getName();
			// Origin's remote-tracking refs and local heads map to the same plain name, so a
			// branch present in both is counted once by the set. Refs of other remotes keep their
			// full name.
			if (branchName.startsWith("refs/remotes/origin/")) {
				return StringUtils.stripPrefix(branchName, "refs/remotes/origin/");
			}
			if (branchName.startsWith("refs/heads/")) {
				return StringUtils.stripPrefix(branchName, "refs/heads/");
			}
			return branchName;
		}).collect(Collectors.toSet());
		// The remote's symbolic HEAD (refs/remotes/origin/HEAD) strips down to "HEAD" and is not a
		// branch.
		branches.remove("HEAD");
		return branches;
	}

	private static Collection<Ref> getRefs(URI uri) throws RepositoryException {
		try (Repository repository = GitUtils.getExistingLocalRepository(new File(uri));
				Git git = new Git(repository)) {
			// ALL lists both local and remote-tracking branches.
			return git.branchList().setListMode(ListBranchCommand.ListMode.ALL).call();
		} catch (GitAPIException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Retrieve all branches of a remote Git repository.
	 * 
	 * @param protocol the Git protocol.
	 * @param credentials the username and password of the remote repository.
	 * @param uri the URI of the remote repository.
	 * @param sshPrivateKeyId the id of the SSH private key, that is used by the task. Stated by the multi-option to
	 *            access SSH private keys.
	 * @return the set of possible branches.
	 */
	private Set<String> getBranchesFromRemoteGitRepository(EGitProtocol protocol, ExternalCredentials credentials,
			URI uri, String sshPrivateKeyId) throws RepositoryException {
		LsRemoteCommand lsRemoteCommand = Git.lsRemoteRepository();
		MelnevoGitCredentialsProvider credentialsProvider = GitPreviewUtils.getCredentialsProvider(serverOptionIndex,
				protocol, credentials, sshPrivateKeyId);
		// Never cancelled, so the listing runs until it finishes or fails.
		GitUtils.configureCommand(uri, credentialsProvider, lsRemoteCommand, ICancelable.neverCanceled());
		return getGitBranches(uri, lsRemoteCommand, credentialsProvider);
	}

	/**
	 * Retrieve all branches of a Git repository. Heads that are not branches are not retrieved.
	 * 
	 * The given user-credentials are always converted to a username/password-credentials-provider and HTTP/HTTPS is
	 * assumed as the Git protocol. Therefore, don't use this method for Melnevo's built-in Git implementation to not
	 * break anything.
	 * 
	 * @param uri the URI to the Git repository.
	 * @param username the username for the repository.
	 * @param password the password or access-token for the repository
	 * @return the set of possible branches.
	 */
	public static Set<String> getGitBranches(URI uri, String username, String password) throws RepositoryException {
		// No private key is passed, so SSH key authentication is not available through this entry
		// point.
		return getGitBranches(uri, Git.lsRemoteRepository(),
				GitUtils.createCredentialsProvider(username, password, null));
	}

	/**
	 * Retrieves the Git ref for a branch name in the given Git repository. Only returns branches, not other refs.
	 * 
	 * @param branchName the name of the branch.
	 * @param uri the URI to the Git repository.
	 * @param credentialsProvider the credentials provider for the Git repository access.
	 * @return Optional.empty() if the branch was not found, otherwise the Git {@link Ref} object.
	 */
	protected static Optional<Ref> getRefForGitBranch(String branchName, URI uri,
			MelnevoGitCredentialsProvider credentialsProvider) throws RepositoryException {
		LsRemoteCommand lsRemoteCommand = Git.lsRemoteRepository();
		GitUtils.configureCommand(uri, credentialsProvider, lsRemoteCommand, ICancelable.neverCanceled());
		Collection<Ref> allRefs = getGitBranchesRefs(uri, lsRemoteCommand, credentialsProvider);
		// Names are compared after stripping "refs/heads/", e.g. "refs/heads/main" matches "main".
		// If several match, the first is returned.
		List<Ref> filteredRefs = CollectionUtils.filter(allRefs,
				ref -> StringUtils.stripPrefix(ref.getName(), "refs/heads/").equals(branchName));
		if (filteredRefs.isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(filteredRefs.get(0));
	}

	private static Set<String> getGitBranches(URI uri, LsRemoteCommand lsRemoteCommand,
			MelnevoGitCredentialsProvider credentialsProvider) throws RepositoryException {
		Collection<Ref> refs = getGitBranchesRefs(uri, lsRemoteCommand, credentialsProvider);

		// Only heads are requested, so stripping the prefix leaves plain branch names and no HEAD
		// entry needs removing.
		return refs.stream().map(ref -> StringUtils.stripPrefix(ref.getName(), "refs/heads/"))
				.collect(Collectors.toSet());
	}

	private static Collection<Ref> getGitBranchesRefs(URI uri, LsRemoteCommand lsRemoteCommand,
			MelnevoGitCredentialsProvider credentialsProvider) throws RepositoryException {
		try {
			return lsRemoteCommand.setHeads(true).setRemote(uri.toString())
					.setCredentialsProvider(credentialsProvider).call();
		} catch (GitAPIException e) {
			throw new RepositoryException(e);
		}
	}

}
