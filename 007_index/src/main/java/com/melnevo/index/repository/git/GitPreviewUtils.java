package com.melnevo.index.repository.git;

import com.melnevo.index.repository.git.GitUtils.MelnevoGitCredentialsProvider;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.option.RepositoryCloneOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.EGitProtocol;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;

/**
 * Preview utils for a Git repository connection.
 * 
 */
public class GitPreviewUtils {

	/**
	 * Retrieve the Git protocol to use.
	 * 
	 * @param location the location of the repository.
	 */
	public static EGitProtocol getGitProtocol(URI location) throws ProjectConfigurationException {
		Optional<EGitProtocol> optional = EGitProtocol.fromUrl(location.toString());
		// A URL without a recognised protocol is reported as a configuration error, not a
		// repository error.
		if (optional.isEmpty()) {
			throw new ProjectConfigurationException("Unknown/unsupported protocol for GIT repo at: " + location);
		}
		return optional.get();
	}

	/**
	 * Retrieve the credentials provider for the Git repository access.
	 * 
	 * @param serverOptionIndex the access to the server options.
	 * @param protocol the Git protocol.
	 * @param credentials the user credentials.
	 * @param sshPrivateKeyId the id of the private key, that is used to authenticate against the SSH server.
	 * @return the credentials provider.
	 */
	public static MelnevoGitCredentialsProvider getCredentialsProvider(ServerOptionIndex serverOptionIndex,
			EGitProtocol protocol, ExternalCredentials credentials, String sshPrivateKeyId) throws RepositoryException {
		// The plain git protocol has no authentication, so no provider is built and null is passed
		// on to callers.
		if (protocol == EGitProtocol.GIT) {
			return null;
		}

		// Username and password are used together with the key; the key is null when no key ID is
		// set or no option matches it.
		String privateKey = getPrivateKey(serverOptionIndex, sshPrivateKeyId);
		return GitUtils.createCredentialsProvider(credentials.username, credentials.password, privateKey);
	}

	/**
	 * Retrieves the private key by its id.
	 * 
	 * @param serverOptionIndex the access to the server options.
	 * @param sshPrivateKeyId the id of the private key.
	 * @return the private key for the sshPrivateKeyId.
	 */
	private static String getPrivateKey(ServerOptionIndex serverOptionIndex, String sshPrivateKeyId)
			throws RepositoryException {
		// No key ID configured means authentication without a key.
		if (StringUtils.isEmpty(sshPrivateKeyId)) {
			return null;
		}

		try {
			GitPrivateKeyOption privateKeyOption = ServerOptionRegistry.getInstance()
					.getServerMultiOption("git.privatekey", sshPrivateKeyId,
							GitPrivateKeyOption.class, serverOptionIndex);

			// An ID with no stored option also yields no key rather than an error.
			if (privateKeyOption == null) {
				return null;
			}

			return privateKeyOption.privateKey;
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Retrieve all files of a Git repository.
	 * 
	 * @param isGerrit whether it is a Gerrit connection.
	 * @param location the location of the repository.
	 * @param connectorConfiguration the connector configuration.
	 * @param serverOptionIndex access to server options.
	 * @return the file paths of all files in the repository.
	 */
	public static List<String> retrieveFilesFromGit(URI location, ConnectorConfiguration connectorConfiguration,
			ServerOptionIndex serverOptionIndex, ExternalCredentials credentials, boolean isGerrit)
			throws RepositoryException, ProjectConfigurationException {
		EGitProtocol protocol = GitPreviewUtils.getGitProtocol(location);

		// If it is a remote Git repository retrieve its credentials.
		MelnevoGitCredentialsProvider credentialsProvider = GitPreviewUtils.getCredentialsProvider(serverOptionIndex,
				protocol, credentials, connectorConfiguration.getOptionValue("SSH Private Key ID"));

		return retrieveFilesFromGit(location, connectorConfiguration, serverOptionIndex, credentialsProvider,
				isGerrit);
	}

	/**
	 * Retrieve all files of a Git repository.
	 * 
	 * @param isGerrit whether it is a Gerrit connection.
	 * @param location the location of the repository.
	 * @param connectorConfiguration the connector configuration.
	 * @param serverOptionIndex access to server options.
	 * @param credentialsProvider the credentials access to the repository.
	 * @return the file paths of all files on the head of the default branch.
	 */
	public static List<String> retrieveFilesFromGit(URI location, ConnectorConfiguration connectorConfiguration,
			ServerOptionIndex serverOptionIndex, MelnevoGitCredentialsProvider credentialsProvider, boolean isGerrit)
			throws RepositoryException {
		Long gerritMinimumCreationTimestamp = null;
		if (isGerrit) {
			// Only Gerrit connections read a minimum creation date; an empty value, or one that
			// yields no timestamp, leaves the limit unset.
			String optionValue = connectorConfiguration.getOptionValue("Minimum Change Creation Date");
			if (!StringUtils.isEmpty(optionValue)) {
				gerritMinimumCreationTimestamp = ConnectorUtils.getTimestampForEndDate(optionValue).orElse(null);
			}
		}

		// Clone the repository then collect the files on the desired branch-head.
		File gitClonePath = getClonePathForGit(location, serverOptionIndex, isGerrit, gerritMinimumCreationTimestamp);
		try (Repository repo = GitUtils.cloneAndSetUpRepository(gitClonePath, location, credentialsProvider,
				ICancelable.neverCanceled())) {
			String branchName = connectorConfiguration.getOptionValue("Default branch name");
			return collectFilesFromRepoHeadOnBranch(repo, branchName, location, credentialsProvider);
		}
	}

	/**
	 * Retrieves all filenames transitively contained in the given branch's head of the Git repository.
	 * 
	 * @param repo the Git repository.
	 * @param branchName the name of the branch.
	 * @param location the location of the Git repository.
	 * @param credentialsProvider the credentials provider for Git repository access.
	 * @return the list of all contained filenames.
	 */
	private static List<String> collectFilesFromRepoHeadOnBranch(Repository repo, String branchName, URI location,
			MelnevoGitCredentialsProvider credentialsProvider) throws RepositoryException {
		// The branch tip is found by listing the remote at the original location, not in the local
		// clone, so remote access is needed even after cloning.
		Optional<Ref> optionalRef = GitBranchRetriever.getRefForGitBranch(branchName, location, credentialsProvider);
		Ref branch = optionalRef
				.orElseThrow(() -> new RepositoryException("Branch '" + branchName + "' could not be found in the repository"));

		try (RevWalk walk = new RevWalk(repo)) {
			List<String> files = new ArrayList<>();

			// The tip commit must be present in the clone; otherwise the IOException is wrapped as
			// a RepositoryException.
			RevCommit commit = walk.parseCommit(branch.getObjectId());
			RevTree tree = commit.getTree();

			try (TreeWalk treeWalk = new TreeWalk(repo)) {
				treeWalk.addTree(tree);
				// A recursive walk yields only files, with full paths like "src/a/B.java";
				// directories are not listed.
				treeWalk.setRecursive(true);
				while (treeWalk.next()) {
					files.add(treeWalk.getPathString());
				}
			}

			return files;
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	private static File getClonePathForGit(URI location, ServerOptionIndex serverOptionIndex, boolean isGerrit,
			Long gerritMinimumCreationTimestamp) throws RepositoryException {
		try {
			// A StorageException from reading the clone directory option is wrapped for callers.
			return GitRepositoryBase.getLocalCloneLocation(
					RepositoryCloneOption.getRepositoryCloneDirectory(serverOptionIndex), location, isGerrit,
					gerritMinimumCreationTimestamp);
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

}
