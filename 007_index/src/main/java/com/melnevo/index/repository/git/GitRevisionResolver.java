/*
 * Resolves revision strings and tag names of one Git repository to commit descriptors (branch name
 * plus timestamp), and lists the repository's tags. Each public call opens the repository's info
 * index from project storage, builds a new GitRepositoryConnection from the connector descriptor
 * and credentials, fetches from the remote unless the URI uses the file protocol, and then answers
 * from the connection's repository. The constructor fixes the storage systems, credentials, path
 * suffix and clone directory that every call shares. RepositoryException,
 * ProjectConfigurationException and NoSuchElementException are logged and turned into an empty
 * result, while StorageException propagates to the caller.
 */
package com.melnevo.index.repository.git;

import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.IRevisionResolver;

import java.net.URI;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.option.RepositoryCloneOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.base.RepositoryConnectorBaseParameterStep;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.run.PostponedRollbackIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EGitProtocol;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.transaction.TransactionalStorageSystem;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;

/**
 * Git specific implementation of a revision to commit descriptor resolver.
 */
public class GitRevisionResolver implements IRevisionResolver {

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	private final GitRepositoryConnectorDescriptor gitConnectorDescriptor;
	private final SchemaAwareStorageSystem globalStorageSystem;
	private final ProjectStorageSystem projectStorageSystem;
	private final ExternalCredentials credentials;
	/**
	 * Appended to the credentials URI by GitRepositoryConnector.getRepositoryUri to pick one
	 * repository within the connector; the resulting URI is used both for choosing the protocol
	 * and for connecting.
	 */
	private final String repositoryNameOrPathSuffix;
	/**
	 * Resolved once in the constructor and handed to every parameter step built for a connection.
	 */
	private final Path cloneDirectory;

	/**
	 * Creates a revision resolver from a {@link IMelnevoServiceInfo} and its
	 * {@link GitRepositoryConnectorDescriptor}.
	 *
	 * @param serviceInfo
	 *            The Melnevo service (and index) layer
	 * @param gitConnectorDescriptor
	 *            The connector segment describing the desired git repository
	 * @param pathSuffix
	 *            The path suffix describing which repository among multiple repositories within a connector is desired
	 * @param project
	 *            The id of the project the repository is part of
	 * @param account
	 *            The credentials for the repository
	 * @throws StorageException
	 *             An issue with the underlying data store
	 */
	public GitRevisionResolver(IMelnevoServiceInfo serviceInfo,
			GitRepositoryConnectorDescriptor gitConnectorDescriptor, String pathSuffix, InternalProjectId project,
			ExternalCredentials account) throws StorageException {
		this.gitConnectorDescriptor = gitConnectorDescriptor;
		this.globalStorageSystem = serviceInfo.getGlobalStorageSystem();

		// The cache provider is keyed by the project id's string form and is given both to the
		// transactional wrapper and to the ProjectStorageSystem built on top of it.
		StorageCacheProvider.StorageSystemCacheProvider cacheProvider = serviceInfo.getIndexLayer()
				.getStorageSystemCacheProvider(project.toString());
		// Project indexes are opened through a TransactionalStorageSystem over the project's
		// storage, with InMemoryStore::new passed as its store factory.
		TransactionalStorageSystem transactionStorageSystem = new TransactionalStorageSystem(serviceInfo.getIndexLayer()
				.openProjectStorageSystem(project),
				cacheProvider, InMemoryStore::new);
		this.projectStorageSystem = new ProjectStorageSystem(transactionStorageSystem, cacheProvider);
		this.repositoryNameOrPathSuffix = pathSuffix;
		this.credentials = account;
		// Read eagerly, so a missing clone directory setting surfaces here as a StorageException
		// from the constructor rather than during each resolution.
		this.cloneDirectory = RepositoryCloneOption.getRepositoryCloneDirectory(
				serviceInfo.getIndexLayer().openGlobalIndex(ServerOptionIndex.class));
	}

	@Override
	public Optional<CommitDescriptor> resolveToCommitDescriptor(String revision) throws StorageException {
		// The credentials supply the URI, username and password, so without them the method
		// returns empty before opening any index.
		if (credentials == null) {
			return Optional.empty();
		}
		try {
			GitRepositoryInfoIndex gitInfoIndex = openGitInfoIndex();
			GitRepositoryConnection connection = getConnection(gitInfoIndex);
			// Synchronizing before resolving lets revisions that reached the remote after the last
			// fetch be found; a sync failure is logged once inside synchronizeRepository and again
			// in the catch below before returning empty.
			synchronizeRepository(connection);
			return resolveRevision(connection, gitInfoIndex, revision);
		} catch (RepositoryException | ProjectConfigurationException | NoSuchElementException e) {
			LOGGER.warn("Could not resolve revision: " + revision + " in Git repository at URI: " + credentials.uri, e);
			return Optional.empty();
		}
	}

	/**
	 * Resolves a tag to the commit descriptor of the tagged revision.
	 */
	public Optional<CommitDescriptor> resolveTagToCommitDescriptor(String tagName) throws StorageException {
		if (credentials == null) {
			return Optional.empty();
		}
		try {
			GitRepositoryInfoIndex gitInfoIndex = openGitInfoIndex();
			GitRepositoryConnection connection = getConnection(gitInfoIndex);
			synchronizeRepository(connection);
			// A tag that does not exist makes orElseThrow raise NoSuchElementException, which the
			// catch below turns into Optional.empty(); an existing tag is resolved exactly like a
			// plain revision.
			String revision = GitUtils.getTaggedRevision(connection.getRepository(), tagName).orElseThrow();
			return resolveRevision(connection, gitInfoIndex, revision);
		} catch (RepositoryException | ProjectConfigurationException | NoSuchElementException e) {
			LOGGER.warn("Could not resolve tag: " + tagName + " in Git repository at URI: " + credentials.uri, e);
			return Optional.empty();
		}
	}

	/** Gets all git tags as list. */
	public List<String> getAllTags() throws StorageException {
		if (credentials == null) {
			return Collections.emptyList();
		}
		try {
			GitRepositoryInfoIndex gitInfoIndex = openGitInfoIndex();
			GitRepositoryConnection connection = getConnection(gitInfoIndex);
			synchronizeRepository(connection);
			return connection.getAllTags();
		} catch (RepositoryException | ProjectConfigurationException | NoSuchElementException e) {
			LOGGER.warn("Failed to read git tags from Git repository at URI: " + credentials.uri, e);
			return Collections.emptyList();
		}
	}

	private static Optional<CommitDescriptor> resolveRevision(GitRepositoryConnection connection,
			GitRepositoryInfoIndex gitInfoIndex, String revision)
			throws RepositoryException, StorageException, ProjectConfigurationException {
		Map<String, String> branchByCommitFromGitInfoIndex = gitInfoIndex.getBranchNamesByCommitName();
		// Runs the connection's path building algorithm over the branch-by-commit map currently in
		// the info index and a commit tree loaded from a newly created InMemoryStore, so no
		// project commit tree is read or written here.
		connection.runPathBuildingAlgorithmAndPersistResults(branchByCommitFromGitInfoIndex,
				new CommitTreeIndex(new InMemoryStore()).loadTree());

		// The map is queried from the index again after the algorithm instead of reusing the
		// earlier map; a revision without an entry falls back to the connection's default branch,
		// e.g. an unmapped commit with default branch main resolves to main.
		String branchName = gitInfoIndex.getBranchNamesByCommitName()
				.getOrDefault(revision, connection.getDefaultBranchName());
		Optional<Long> optionalTimestamp = GitUtils.getTimestampFromRevision(connection.getRepository(), revision);
		// If no timestamp can be read for the revision, the result is empty even though a branch
		// name was chosen.
		return optionalTimestamp.map(timestamp -> new CommitDescriptor(branchName, timestamp));
	}

	private GitRepositoryInfoIndex openGitInfoIndex() throws StorageException {
		// The index name is derived from the connector's repository identifier, so every call for
		// the same descriptor opens the same info index.
		return projectStorageSystem.openProjectIndex(GitRepositoryInfoIndex.class,
				GitRepositoryInfoIndex.createIndexName(gitConnectorDescriptor.getRepositoryIdentifier()), null);
	}

	private void synchronizeRepository(GitRepositoryConnection connection)
			throws RepositoryException, ProjectConfigurationException {
		EGitProtocol protocol = GitPreviewUtils.getGitProtocol(GitRepositoryConnector
				.getRepositoryUri(credentials.uri, repositoryNameOrPathSuffix));
		// For the FILE protocol no fetch is made; every other protocol is synchronized via ref
		// specs.
		if (protocol != EGitProtocol.FILE) {
			try {
				connection.synchronizeUsingRefSpecs();
			} catch (RepositoryException e) {
				LOGGER.warn("Could not synchronize repository before revision resolution (Uri: " + credentials.uri
						+ "): " + e.getMessage(), e);
				// Rethrown so the public caller stops and returns empty instead of resolving
				// against an unsynchronized clone.
				throw e;
			}
		}
	}

	private GitRepositoryConnection getConnection(GitRepositoryInfoIndex gitInfoIndex)
			throws RepositoryException, ProjectConfigurationException, StorageException {
		ServerOptionIndex serverOptionIndex = globalStorageSystem
				.openGlobalIndex(ServerOptionIndex.class);

		Optional<GitPrivateKeyOption> keyOption = Optional.empty();
		// A private key option is looked up only when the descriptor names a key id; otherwise the
		// connection receives Optional.empty().
		if (gitConnectorDescriptor.getPrivateKeyId() != null) {
			keyOption = GitRepositoryConnector.getPrivateKeyOption(serverOptionIndex,
					gitConnectorDescriptor.getPrivateKeyId(), gitConnectorDescriptor.getAccountIdentifier());
		}

		PostponedRollbackIndex postponedRollbackIndex = projectStorageSystem
				.openProjectIndex(PostponedRollbackIndex.class, null);
		URI repositoryUri = GitRepositoryConnector.getRepositoryUri(credentials.uri, repositoryNameOrPathSuffix);
		// The connection is built with ICancelable.neverCanceled(), so none of the work started
		// through it can be cancelled.
		return new GitRepositoryConnection(buildBaseParameters(),
				buildGitParameters(serverOptionIndex, gitInfoIndex, postponedRollbackIndex), repositoryUri,
				credentials.username, credentials.password, keyOption, ICancelable.neverCanceled());
	}

	private RepositoryConnectorBaseParameterStep buildBaseParameters() {
		// Copies the descriptor's default branch, include and exclude patterns, branching flag and
		// start and end revisions into a new base parameter step for each connection.
		RepositoryConnectorBaseParameterStep.RepositoryConnectorBaseParameterStepBuilder parameterBuilder =
				RepositoryConnectorBaseParameterStep.builder("temp",
								gitConnectorDescriptor.getDefaultBranchName()).withBranchPattern(
								gitConnectorDescriptor.branchIncludePatterns,
								gitConnectorDescriptor.branchExcludePatterns)
						.withBranchingEnabled(gitConnectorDescriptor.branchingEnabled)
						.withStartRevision(gitConnectorDescriptor.getStartRevision())
						.withEndRevision(gitConnectorDescriptor.getEndRevision());
		return parameterBuilder.build();
	}

	private GitRepositoryConnectorParameterStep buildGitParameters(ServerOptionIndex serverOptionIndex,
			GitRepositoryInfoIndex gitInfoIndex, PostponedRollbackIndex postponedRollbackIndex)
			throws StorageException {
		// The access token index comes from global storage and the branch pointer branching layer
		// is opened under a name derived from the repository identifier.
		// withImportantBranchPatterns asserts the list is still empty, which holds because the
		// builder is new on each call. Passing the clone directory fills the step's cached field,
		// so its getRepositoryCloneDirectory returns it without reading the server options.
		GitRepositoryConnectorParameterStep.GitRepositoryConnectorBuilder gitRepositoryConnectorBuilder =
				GitRepositoryConnectorParameterStep.builder(serverOptionIndex,
								globalStorageSystem.openGlobalIndex(AccessTokenIndex.class), gitInfoIndex,
								postponedRollbackIndex,
								projectStorageSystem.openBranchingLayer(
										GitBranchPointerIndex.createIndexName(
												gitConnectorDescriptor.getRepositoryIdentifier()),
										GitBranchPointerIndex.class))
						.withImportantBranchPatterns(gitConnectorDescriptor.importantBranchPatterns)
						.withCloneDirectory(cloneDirectory)
						.withIsIncludeSubModules(gitConnectorDescriptor.isIncludeSubModules())
						.withSubModuleRecursionDepth(gitConnectorDescriptor.getSubModuleRecursionDepth())
						.withSshKeyIdentifier(gitConnectorDescriptor.getPrivateKeyId());
		return gitRepositoryConnectorBuilder.build();
	}
}
