package com.melnevo.index.repository.git;

import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.git.debug_dump.EGitRepositoryDumpState;
import com.melnevo.index.repository.git.debug_dump.GitRepositoryDebugDumperFactory;
import com.melnevo.index.repository.git.debug_dump.IGitRepositoryDebugDumper;
import com.melnevo.index.repository.git.labeling.GitBranchPrioritizer;
import com.melnevo.index.repository.git.labeling.PathBuildingBranchLabeler;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.jpountz.xxhash.StreamingXXHash64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.run.PostponedRollbackIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.repository.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.repository.base.RepositoryConnectionBase;
import org.solmerio.engine.index.repository.base.RepositoryConnectorBaseParameterStep;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.util.XXHashUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.date.DurationUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.CommitTimeRevFilter;
import org.eclipse.jgit.transport.RefSpec;

/**
 * Connects to an abstract git *repository*, i.e. a git repository without any
 * sub repos (but may contain submodules) but takes multiple branches into
 * account.
 */
public class GitRepositoryConnection extends RepositoryConnectionBase {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Parameters. */
	protected GitRepositoryConnectorParameterStep gitParameters;

	/** Takes the warnings of this connection: the class logger, or the job's logger it was created with. */
	private Consumer<String> warningLogger = LOGGER::warn;

	/**
	 * The time between commit-tree expansions for the same project. If the commit
	 * tree is not
	 * {@linkplain #setCommitTreeExpansionNeeded(boolean) marked for expansion}, the
	 * this time can pass until it is performed again. 1 hour.
	 */
	private static final Duration MAXIMUM_TIME_BETWEEN_COMMIT_TREE_EXPANSIONS = DurationUtils.ONE_HOUR;

	/** Credentials provider or null if no authentication */
	private final GitUtils.MelnevoGitCredentialsProvider credentials;

	/**
	 * Timestamp before which data should be ignored. Milliseconds since 1970. All
	 * commits that are reachable from a ref but older than
	 * {@link #startTimestamp} are not included in the git tree at all (i.e. we
	 * filter them when expanding the tree).
	 */
	protected final long startTimestamp;

	/**
	 * Timestamp after which data should be ignored. Milliseconds since 1970. Any
	 * change after this date will not be visible.
	 */
	protected final long endTimestamp;

	/** The revision that is currently synchronized. */
	private String lastSynchronizedRevision = null;

	/**
	 * The directory into which we clone remote repositories to have local access.
	 */
	private final Path cloneDirectory;

	/** The git model for the top level git repository. */
	protected final GitMainRepository repository;

	/**
	 * The branch prioritizer that is used to sort the branches in the proper
	 * internal order.
	 * 
	 * The order is used to compare branch names in terms of their importance to the
	 * rest of the git structure.
	 */
	private final GitBranchPrioritizer branchPrioritizer;

	/**
	 * Will be used to label Commits with their respective branch names.
	 */
	private PathBuildingBranchLabeler branchLabeler;

	/** The repo dumper will record debug information about our repositories. */
	private final IGitRepositoryDebugDumper repoDumper;

	/** Constructor from the step parameters, with their code and test code patterns. */
	public GitRepositoryConnection(RepositoryConnectorBaseParameterStep connectorBaseParameterStep,
			GitRepositoryConnectorParameterStep gitParameterStep, URI repositoryPath, String userName, String password,
			Optional<GitPrivateKeyOption> privateKeyOption, ICancelable cancelable) throws RepositoryException {
		this(connectorBaseParameterStep, connectorBaseParameterStep.getCodePatternSupport(),
				connectorBaseParameterStep.getTestCodePatternSupport(), gitParameterStep, repositoryPath, userName,
				password, privateKeyOption, cancelable);
	}

	/**
	 * Constructor from the connector settings given one by one, for a connection without storage. The working
	 * directory (if given) is the clone directory; postponed rollbacks and branch pointers are kept in memory, and
	 * warnings go to the given logger.
	 */
	public GitRepositoryConnection(String connectionIdentifier, String defaultBranchName,
			IncludeExcludeAntPatternSupport codePatternSupport, IncludeExcludeAntPatternSupport testCodePatternSupport,
			String startDateOrRevision, String endDateOrRevision, boolean branchingEnabled,
			IncludeExcludeRegexSupport branchPatternSupport, URI repositoryPath, String userName, String password,
			String workingDirectory, String projectId, GitRepositoryInfoIndex gitInfoIndex, boolean includeSubModules,
			int subModuleRecursionDepth, Optional<GitPrivateKeyOption> privateKeyOption, ILogger logger)
			throws RepositoryException {
		this(connectionIdentifier, defaultBranchName, codePatternSupport, testCodePatternSupport, startDateOrRevision,
				endDateOrRevision, branchingEnabled, branchPatternSupport, repositoryPath, userName, password,
				workingDirectory, projectId, gitInfoIndex, includeSubModules, subModuleRecursionDepth, privateKeyOption,
				GitRepositoryConnectorParameterStep.builder(new ServerOptionIndex(new InMemoryStore()),
						new AccessTokenIndex(new InMemoryStore()), gitInfoIndex,
						new PostponedRollbackIndex(new InMemoryStore()), inMemoryBranchingLayer(new InMemoryStore()))
						.build(),
				logger);
	}

	/**
	 * Constructor from the connector settings given one by one. The working directory (if given) is the clone
	 * directory; server options, access tokens, postponed rollbacks and branch pointers are kept in the indexes of the
	 * given step parameters. Warnings go to the given logger.
	 */
	public GitRepositoryConnection(String connectionIdentifier, String defaultBranchName,
			IncludeExcludeAntPatternSupport codePatternSupport, IncludeExcludeAntPatternSupport testCodePatternSupport,
			String startDateOrRevision, String endDateOrRevision, boolean branchingEnabled,
			IncludeExcludeRegexSupport branchPatternSupport, URI repositoryPath, String userName, String password,
			String workingDirectory, String projectId, GitRepositoryInfoIndex gitInfoIndex, boolean includeSubModules,
			int subModuleRecursionDepth, Optional<GitPrivateKeyOption> privateKeyOption,
			GitRepositoryConnectorParameterStep indexes, ILogger logger) throws RepositoryException {
		this(RepositoryConnectorBaseParameterStep.builder(connectionIdentifier, defaultBranchName)
				.withBranchPattern(branchPatternSupport).withBranchingEnabled(branchingEnabled)
				.withStartRevision(startDateOrRevision).withEndRevision(endDateOrRevision).build(), codePatternSupport,
				testCodePatternSupport,
				GitRepositoryConnectorParameterStep
						.builder(indexes.getServerOptionIndex(), indexes.getAccessTokenIndex(), gitInfoIndex,
								indexes.getPostponedRollbackIndex(), indexes.getBranchPointerIndexBranchingLayer())
						.withIsIncludeSubModules(includeSubModules).withSubModuleRecursionDepth(subModuleRecursionDepth)
						.withCloneDirectory(workingDirectory == null ? null : Paths.get(workingDirectory)).build(),
				repositoryPath, userName, password, privateKeyOption, ICancelable.neverCanceled());
		warningLogger = logger::warn;
	}

	/** Returns a branching layer over the given in-memory store. */
	/* package */ static IBranchingLayer inMemoryBranchingLayer(InMemoryStore store) {
		return new IBranchingLayer() {
			/** {@inheritDoc} */
			@Override
			public IStore openStore(HistoryAccessOption historyAccessOption) {
				return new BranchCommitReadingStore(store, historyAccessOption);
			}

			/** {@inheritDoc} */
			@Override
			public BranchCommitInfo getNewestCommitBeforeOrAt(String branchName, long timestamp)
					throws StorageException {
				return BranchedStoreUtils.getNewestCommitBeforeOrAt(branchName, timestamp, store);
			}
		};
	}

	/** Constructor from the step parameters and the code and test code patterns. */
	private GitRepositoryConnection(RepositoryConnectorBaseParameterStep connectorBaseParameterStep,
			IncludeExcludeAntPatternSupport codePatternSupport, IncludeExcludeAntPatternSupport testCodePatternSupport,
			GitRepositoryConnectorParameterStep gitParameterStep, URI repositoryPath, String userName, String password,
			Optional<GitPrivateKeyOption> privateKeyOption, ICancelable cancelable) throws RepositoryException {
		super(connectorBaseParameterStep.getConnectionIdentifier(), connectorBaseParameterStep.getDefaultBranchName(),
				codePatternSupport, testCodePatternSupport, connectorBaseParameterStep.getStartDateOrRevision(),
				connectorBaseParameterStep.getEndDateOrRevision(), connectorBaseParameterStep.isBranchingEnabled(),
				connectorBaseParameterStep.getBranchPatternSupport());
		this.gitParameters = gitParameterStep;

		// Without a private key option, null is passed.
		credentials = GitUtils.createCredentialsProvider(userName, password,
				privateKeyOption.map(option -> option.privateKey).orElse(null));

		cloneDirectory = gitParameterStep.getRepositoryCloneDirectory();

		repository = new GitMainRepository(this, repositoryPath, cancelable);

		startTimestamp = getTimestampForDateOrRevision(connectorBaseParameterStep.getStartDateOrRevision(), 1);
		endTimestamp = getTimestampForEndDateOrRevision(connectorBaseParameterStep.getEndDateOrRevision(),
				Long.MAX_VALUE);
		branchPrioritizer = new GitBranchPrioritizer(connectorBaseParameterStep.getDefaultBranchName(),
				gitParameterStep.getImportantBranchPatterns());

		repoDumper = GitRepositoryDebugDumperFactory.createDebugDumper(connectorBaseParameterStep, gitParameterStep);
	}

	/**
	 * @return the directory into which this or all related repositories will be
	 *         cloned.
	 */
	public Path getCloneDirectory() {
		return cloneDirectory;
	}

	/** @return the authentication. Null if no authentication. */
	public GitUtils.MelnevoGitCredentialsProvider getCredentials() {
		return credentials;
	}

	/** @return this instance's {@link GitMainRepository}'s repository. */
	/* package */ Repository getRepository() {
		return repository.getRepository();
	}

	/** @return this instance's {@link GitMainRepository}. */
	public GitMainRepository getMainRepository() {
		return repository;
	}

	/** {@inheritDoc} */
	public long getStartTimestamp() {
		return startTimestamp;
	}

	/** Returns the {@link GitBranchPrioritizer}. */
	public GitBranchPrioritizer getBranchPrioritizer() {
		return branchPrioritizer;
	}

	/** {@inheritDoc} */
	protected Optional<Long> convertRevisionToTimestamp(String revision) throws RepositoryException {
		synchronizeIfNecessary(revision);

		return repository.convertRevisionToTimestamp(revision);
	}

	/** {@inheritDoc} */
	public String getLocationDescription() throws RepositoryException {
		return repository.getLocationDescription();
	}

	/** {@inheritDoc} */
	public boolean isCommitTreeExpansionNeeded() throws RepositoryException {
		if (gitParameters.getGitInfoIndex() == null) {
			return true;
		}
		try {
			return gitParameters.getGitInfoIndex().isCommitTreeExpansionNeeded();
		} catch (StorageException e) {
			throw new RepositoryException("Reading expansion info failed", e);
		}
	}

	/** {@inheritDoc} */
	public boolean expandCommitTreeNodes(ICommitTree commitTree) throws RepositoryException {
		// Synchronization and its dump hooks run before the skip check, so the local repository is
		// current even when expansion is skipped.
		onPreSynchronize();
		doSynchronize();
		onPostSynchronize();

		try {
			// We need to know whether the default branch changed before we start to label
			// commits. In that case we must clear our git info index, since it might
			// contain parts of another default branch history that would interfere with
			// the currently requested default branch.
			clearGitInfoIndexIfDefaultBranchChanged();

			// If we can skip the commit tree expansion, we will return early without doing
			// any results.
			if (shouldSkipCommitTreeExpansion(commitTree)) {
				return true;
			}

			// If the commit tree is empty, a previously saved pre-start root is no longer
			// valid and is removed.
			if (commitTree.getAllNodes().isEmpty()) {
				// The pre-start root only makes sense together with existing tree nodes, so it is
				// dropped here.
				gitParameters.getGitInfoIndex().removePreStartRootNode();
			}

			Map<String, String> branchByCommitFromGitInfoIndex = gitParameters.getGitInfoIndex()
					.getBranchNamesByCommitName();
			onPreLabel(commitTree, branchByCommitFromGitInfoIndex);

			// Use the {@link PathBuildingBranchLabeler} to add missing branch name
			// information to the git tree. Filter the git tree based on time
			// constraints. Determine the nodes we need to create the expansion result.
			Map<String, CommitGraphNode> nodesByName = runPathBuildingAlgorithmAndPersistResults(
					branchByCommitFromGitInfoIndex, commitTree);
			onPostLabel(branchByCommitFromGitInfoIndex);

			// Filtering runs after labeling, so labels are computed on the whole graph. The branch
			// names persisted by runPathBuildingAlgorithmAndPersistResults therefore also cover
			// commits removed here.
			filterGitTree(nodesByName);
			onPostFilterGitTree(branchByCommitFromGitInfoIndex);

			try {
				Set<String> existingCommits = checkIfRollbackNeededAndGetExistingCommits(commitTree, nodesByName);
				insertNewNodesIntoCommitTree(commitTree, nodesByName, existingCommits);
			} catch (RepositoryNeedsRollbackException e) {
				onRepositoryNeedsRollbackException(e);
				// Subclasses may fix the git repository, so we THROW to allow the adapter to
				// perform
				// a rollaback to previously index commits and to perform another expansion
				// again.
				throw e;
			}

			// Submodules are only set up for commits that survived filtering.
			if (gitParameters.isIncludeSubModules()) {
				repository.initAndSynchronizeSubModules(nodesByName.keySet(),
						gitParameters.getSubModuleRecursionDepth());
			}

			updateBranchPointerIndexFromGitRepository(nodesByName);

			// Using the remote fetch configuration as trigger, for the "we can skip commit
			// tree expansion next time".
			if (repository.hasRemoteConfiguration()) {
				setCommitTreeExpansionNeeded(false);
			}
			// The timestamp is stored even when the flag stays set; it feeds the one-hour limit.
			storeLastExpansionTimestamp();

			return true;
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/** Invoked before {@link #doSynchronize()} is executed. */
	private void onPreSynchronize() throws RepositoryException {
		repoDumper.recordRepositoryState(EGitRepositoryDumpState.PRE_SYNCHRONIZE, repository);
	}

	private void onPostSynchronize() throws RepositoryException {
		repoDumper.recordRepositoryState(EGitRepositoryDumpState.POST_SYNCHRONIZE, repository);
	}

	private void onPreLabel(ICommitTree commitTree, Map<String, String> branchByCommitFromGitInfoIndex) {
		repoDumper.recordCommitTree(EGitRepositoryDumpState.PRE_LABEL, commitTree);
		repoDumper.recordBranchNamesByCommitName(EGitRepositoryDumpState.PRE_LABEL, branchByCommitFromGitInfoIndex);
	}

	private void onPostLabel(Map<String, String> branchByCommitFromGitInfoIndex) {
		repoDumper.recordBranchNamesByCommitName(EGitRepositoryDumpState.POST_LABEL, branchByCommitFromGitInfoIndex);
	}

	private void onPostFilterGitTree(Map<String, String> branchByCommitFromGitInfoIndex) {
		repoDumper.recordBranchNamesByCommitName(EGitRepositoryDumpState.POST_FILTER_GIT_TREE,
				branchByCommitFromGitInfoIndex);
	}

	/** Invoked when a {@link RepositoryNeedsRollbackException} is thrown */
	private void onRepositoryNeedsRollbackException(RepositoryNeedsRollbackException rollbackException) {
		repoDumper.performDump(rollbackException);
	}

	/**
	 * If no {@link GitRepositoryInfoIndex} is configured, this method returns
	 * without any effect.
	 * 
	 * Tests whether the default branch changed (compared to the last run). Clears
	 * the {@link GitRepositoryInfoIndex} if that is the case and saves the
	 * currently specified default branch name for future tests.
	 */
	private void clearGitInfoIndexIfDefaultBranchChanged() throws StorageException {
		if (gitParameters.getGitInfoIndex() == null) {
			return;
		}

		Optional<String> previousDefaultBranchName = gitParameters.getGitInfoIndex().getPreviousDefaultBranchName();
		if (previousDefaultBranchName.isPresent()) {
			// The index is cleared only if a different name was stored before. For example, stored
			// "main" and configured "master" clears the store, then saves "master". Without a
			// stored name the current one is just saved.
			if (previousDefaultBranchName.get().equals(getDefaultBranchName())) {
				return;
			}
			gitParameters.getGitInfoIndex().clearStore();
		}

		// This runs after clearStore, so the new name is stored even if clearing removed the
		// previous one.
		gitParameters.getGitInfoIndex().setPreviousDefaultBranchName(getDefaultBranchName());
	}

	/**
	 * Tests whether the commit tree should be expanded.
	 * 
	 * @see #setCommitTreeExpansionNeeded(boolean)
	 * @see #MAXIMUM_TIME_BETWEEN_COMMIT_TREE_EXPANSIONS
	 * 
	 * @return <code>false</code> if the commit tree should be expanded and
	 *         <code>true</code> if no expansion is necessary.
	 */
	private boolean shouldSkipCommitTreeExpansion(ICommitTree commitTree)
			throws StorageException, RepositoryException {

		boolean shouldExpandBasedOnTimePassed = shouldExpandBasedOnPassedTimeSinceLastExpansion();
		if (shouldExpandBasedOnTimePassed) {
			// the last expansion happened a very long time ago or the flag of
			// next iteration was already set.
			return false;
		}

		// isCommitTreeExpansionNeeded returns true when no info index exists, so this branch only
		// skips when an index exists.
		if (!commitTree.isForceExpansionPending() && !isCommitTreeExpansionNeeded()) {
			return true;
		}

		// commit tree expansion triggered by Git push events.
		// The initial expansion needs to happen in any case, otherwise we check
		// whether our refs really changed.
		return !commitTree.getAllNodes().isEmpty() && areRepositoryRefsStillTheSame();
	}

	/**
	 * Compares the hash of the relevant refs against what was stored in the last
	 * run. If refs didn't change, returns true and no further work should be done.
	 */
	private boolean areRepositoryRefsStillTheSame() throws RepositoryException {
		try {
			List<Ref> allRefs = repository.getRepository().getRefDatabase().getRefs();
			StreamingXXHash64 refHash = XXHashUtils.streamingHash64();
			for (Ref ref : allRefs) {
				if (!isRelevantRef(ref)) {
					continue;
				}

				XXHashUtils.updateHash(refHash, ref.getName());
				XXHashUtils.updateHash(refHash, ref.getObjectId().getName());
			}

			byte[] newRefHash = ByteArrayUtils.longToByteArray(refHash.getValue());
			byte[] previousRefHash = gitParameters.getGitInfoIndex().getRefsHash();
			// On the first run no hash is stored yet, so this returns false. A changed hash is
			// written before returning false, so the next call compares against the current refs.
			// The hash depends on the order in which getRefs returns the refs.
			if (previousRefHash != null && Arrays.equals(newRefHash, previousRefHash)) {
				return true;
			}
			gitParameters.getGitInfoIndex().setRefsHash(newRefHash);
			return false;
		} catch (IOException | StorageException e) {
			throw new RepositoryException("Problem comparing previous ref md5 against current ref md5.", e);
		}

	}

	/**
	 * Uses the {@link PathBuildingBranchLabeler} to add missing branch name
	 * information to the git tree. The labeled commits are persisted in the
	 * {@link GitRepositoryInfoIndex}.
	 * 
	 * @param branchByCommitFromGitInfoIndex Will be filled with known branch names
	 *                                       from the {@link GitRepositoryInfoIndex}
	 * @param commitTree                     The commit tree that we already
	 *                                       indexed. We will find new revisions by
	 *                                       calculating the difference with the
	 *                                       information found in the
	 *                                       {@link GitRepositoryInfoIndex}.
	 * @return The Map of nodes indexed by their names.
	 */
	public Map<String, CommitGraphNode> runPathBuildingAlgorithmAndPersistResults(
			Map<String, String> branchByCommitFromGitInfoIndex, ICommitTree commitTree)
			throws StorageException, RepositoryException {
		// An empty tree only empties the map given to buildCommitGraph. The labeler still receives
		// branchByCommitFromGitInfoIndex, and that map is mutated and persisted below.
		boolean hasNoLatestRevisionsByBranchInfo = commitTree.isEmpty();
		Map<String, String> knownBranchNamesByCommitName = branchByCommitFromGitInfoIndex;

		if (hasNoLatestRevisionsByBranchInfo) {
			// When we never performed a commit tree expansion before (i.e. the commit tree
			// is empty) we must ignore all branch information that we might have stored in
			// the git info index.
			// Otherwise we won't know when new branch information must be recorded, because
			// it is already present but we do not have the revision in our commit tree.
			knownBranchNamesByCommitName = new HashMap<>();
		}
		Map<String, CommitGraphNode> nodesByName = buildCommitGraph(knownBranchNamesByCommitName);

		Map<String, String> fixedCommitsToBranchName = new HashMap<>();
		for (ICommitTreeNode node : commitTree.getAllNodes()) {
			// this ensures that the commit graph does not assign new branch names
			// to commits that we already indexed.
			// While this branch name might be wrong in all cases (or at least when a rebase
			// occurs), it is the safest thing we can do to avoid conflicts in the commit
			// tree.
			if (!ECommitTreeNodeState.isUnScheduledState(node.getState())) {
				// Only nodes in a scheduled state pin their own branch name and their ancestors'
				// names.
				fixNodeAndParents(node, fixedCommitsToBranchName, commitTree);
			}
		}

		// Use the PathBuildingBranchLabeler to calculate branch names for every Node in
		// the commit Tree.
		branchLabeler = new PathBuildingBranchLabeler(branchByCommitFromGitInfoIndex, fixedCommitsToBranchName,
				nodesByName, branchPrioritizer, this::isBranchNameIncludedOrDefaultBranch, repository);
		branchLabeler.setBranchLabelsForCommits();
		processLabeledNodes(nodesByName, commitTree);

		removeAllHeadCommitsAndParentsWithoutBranchName(nodesByName, branchByCommitFromGitInfoIndex);

		labelCommitsWithAnonymousBranchNames(nodesByName, branchByCommitFromGitInfoIndex);

		// Persist the branch names of all nodes of the graph in our info index.
		gitParameters.getGitInfoIndex().persistBranchNamesByCommitName(branchByCommitFromGitInfoIndex);
		return nodesByName;
	}

	/**
	 * Fixes the branch names of the given node and all its ancestors in the commit
	 * tree.
	 * 
	 * @param startNode                The node we need to fix.
	 * @param fixedCommitsToBranchName A map from commit names to branch names that
	 *                                 have been fixed for this instance of our git
	 *                                 adapter.
	 * @param commitTree               The commit tree used to look up the parent
	 *                                 nodes.
	 */
	private static void fixNodeAndParents(ICommitTreeNode startNode, Map<String, String> fixedCommitsToBranchName,
			ICommitTree commitTree) {
		// An explicit stack keeps long histories from deepening the call stack.
		Stack<ICommitTreeNode> nodesToFix = new Stack<>();
		nodesToFix.push(startNode);

		while (!nodesToFix.isEmpty()) {
			ICommitTreeNode node = nodesToFix.pop();
			if (fixedCommitsToBranchName.containsKey(node.getRevision().getRevision())) {
				// continue, because we might have reached a path this way
				// that had already been processed.
				// Since we add parents directly, we might reach that node
				// several times via different nodes
				continue;
			}
			// The map doubles as the visited set. A commit reachable through several children is
			// fixed once, with the branch name from its commit-tree revision.
			fixedCommitsToBranchName.put(node.getRevision().getRevision(), node.getRevision().getBranchName());

			for (CommitTreeRevision parentRevision : node.getParentRevisions()) {
				nodesToFix.push(commitTree.getNodeByRevision(parentRevision));
			}
		}
	}

	/**
	 * Hook for subclasses invoked after the nodes have been labeled. Default does
	 * nothing.
	 */
	protected void processLabeledNodes(Map<String, CommitGraphNode> nodesByName, ICommitTree commitTree)
			throws RepositoryException, StorageException {
		// Nothing to do at the moment
	}

	/**
	 * Returns the refspecs to be used when synchronizing. The default is to use the
	 * default refspecs (fetch all), but it may be needed to change in subclasses.
	 */
	protected Set<RefSpec> getRefSpecs() throws RepositoryException {
		return Collections.emptySet();
	}

	/** Returns a list of all tags available in the repository. */
	public List<String> getAllTags() throws RepositoryException {
		try {
			return getRepository().getRefDatabase().getRefsByPrefix(Constants.R_TAGS).stream().map(Ref::getName)
					.toList();
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Build a new commit graph with all relevant commits.
	 * 
	 * @param branchNamesByCommitName branch names that are already known.
	 */
	public Map<String, CommitGraphNode> buildCommitGraph(Map<String, String> branchNamesByCommitName)
			throws RepositoryException {
		Iterable<RevCommit> allCommits = loadAllRelevantCommits();

		Map<String, CommitGraphNode> nodesByName = new HashMap<>();
		for (RevCommit commit : allCommits) {
			CommitGraphNode node = new GitCommitGraphNode(commit);

			nodesByName.put(commit.getName(), node);
		}

		// Resolution runs in the nodes' natural order, so it does not depend on HashMap iteration
		// order.
		for (CommitGraphNode node : CollectionUtils.sort(nodesByName.values())) {
			node.resolve(nodesByName, branchNamesByCommitName);
		}

		return nodesByName;
	}

	/**
	 * Loads all relevant commits by starting at the heads and walking up the commit
	 * tree (i.e. walking down in the commit history) until the given minimal
	 * timestamp (instead of the earliest branch/tag root) is reached.
	 */
	private Iterable<RevCommit> loadAllRelevantCommits() throws RepositoryException {
		try (RevWalk revWalk = new RevWalk(getRepository())) {
			long minimalTimestamp = determineStartTimestamp();
			int startPointCount = 0;
			for (Ref ref : getRepository().getRefDatabase().getRefs()) {
				if (!isRelevantRef(ref)) {
					continue;
				}

				Optional<RevCommit> commit = determineCommitFromRef(ref, revWalk);
				if (commit.isEmpty()) {
					continue;
				}

				if (GitUtils.isHeadRef(ref)
						|| GitUtils.getBranchNameFromRef(ref).filter(getDefaultBranchName()::equals).isPresent()) {
					// The walk bound is lowered to the commit time of HEAD and of the default
					// branch tip. Those tips then stay in the graph even when they are older than
					// the start timestamp, which addDefaultBranchHeadIfNeeded relies on.
					minimalTimestamp = Math.min(minimalTimestamp, GitUtils.getCommitTimestamp(commit.get()));
				}

				revWalk.markStart(revWalk.lookupCommit(commit.get()));
				startPointCount++;
			}

			// At least one relevant ref must resolve to a commit. Otherwise the walk would have no
			// start point and would yield an empty graph.
			if (startPointCount == 0) {
				throw new RepositoryException(
						"No head references found. A previous clone may have failed. Please clean the working directory: "
								+ repository.getLocalDirectory());
			}

			// The bound is one millisecond below minimalTimestamp. This keeps a commit whose time
			// equals minimalTimestamp even if the filter compares strictly.
			revWalk.setRevFilter(CommitTimeRevFilter.after(minimalTimestamp - 1));

			List<RevCommit> commits = new ArrayList<>();
			revWalk.forEach(commits::add);
			return commits;
		} catch (IOException | StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Determines the commit pointed to by the ref and returns it or, if the commit
	 * does not exist (anymore), empty.
	 */
	private Optional<RevCommit> determineCommitFromRef(Ref ref, RevWalk revWalk) throws IOException {
		// A ref can be peeled more than once; a null result means the ref vanished in between.
		while (!ref.isPeeled()) {
			ref = getRepository().getRefDatabase().peel(ref);
			if (ref == null) {
				// this can happen if a branch is removed while we try to peel the ref
				return Optional.empty();
			}
		}

		// Only peeled tags carry a peeled id; for other refs the object id is the commit itself.
		ObjectId objectId = ref.getPeeledObjectId();
		if (objectId == null) {
			objectId = ref.getObjectId();
		}

		try {
			// A ref pointing to a non-commit object is treated like a missing commit and skipped.
			return Optional.of(revWalk.parseCommit(objectId));
		} catch (MissingObjectException | IncorrectObjectTypeException e) {
			// this can happen if a branch is removed while we try to parse the commit
			return Optional.empty();
		}
	}

	/**
	 * The start timestamp might be different from the configured start timestamp if
	 * a pre-start root revision is present and indeed older than the configured
	 * start timestamp. During our revision walk, we have to make sure to read in
	 * all relevant commits that we would otherwise have skipped.
	 */
	private long determineStartTimestamp() throws StorageException {
		Optional<String> preStartCommitId = gitParameters.getGitInfoIndex().getPreStartRootNode();
		if (preStartCommitId.isEmpty()) {
			return startTimestamp;
		}

		Optional<Long> preStartCommitTimestamp = GitUtils.getTimestampFromRevision(getRepository(),
				preStartCommitId.get());
		// If the pre-start commit is no longer in the repository, the configured start is used.
		return preStartCommitTimestamp.map(aLong -> Math.min(startTimestamp, aLong)).orElse(startTimestamp);
	}

	/**
	 * All refs that are visible by our filter branch pattern + the HEAD refs are
	 * relevant.
	 */
	protected boolean isRelevantRef(Ref ref) {
		if (GitUtils.isHeadRef(ref)) {
			return true;
		}
		Optional<String> branchName = GitUtils.getBranchNameFromRef(ref);
		// HEAD is always relevant. Other refs need a branch name that is the default branch or,
		// with branching enabled, is matched by the branch patterns; refs without a branch name
		// are dropped.
		return branchName
				.filter(s -> getDefaultBranchName().equals(s) || (isBranchingEnabled() && getBranchPatternSupport().isIncluded(s)))
				.isPresent();
	}

	/**
	 * Removes all head commits that have no assigned branch name, together with
	 * their parents without branch name, from the graph and from the given branch
	 * names.
	 */
	private static void removeAllHeadCommitsAndParentsWithoutBranchName(Map<String, CommitGraphNode> nodesByName,
			Map<String, String> branchNamesByCommitName) {
		List<CommitGraphNode> headNodes = nodesByName.values().stream().filter(CommitGraphNode::isHead).toList();

		// The walk stops at the first parent that has a branch name. Removed commits also leave
		// the map, so they are not persisted.
		filterNodes(headNodes, nodesByName, node -> !node.hasBranchNameSet(), CommitGraphNode::getParents,
				node -> branchNamesByCommitName.remove(node.getName()));
	}

	/** {@inheritDoc} */
	protected void updateLiveBranches(ICommitTree commitTree) throws RepositoryException {
		// A skipped expansion labels nothing, and the live branches stay as they are.
		if (branchLabeler == null) {
			return;
		}
		// Only branches that have a head commit and pass the branch filter are live.
		commitTree.setLiveBranchNames(new HashSet<>(CollectionUtils
				.filter(branchLabeler.extractBranchesWithHeadCommit().values(), this::isBranchNameIncludedOrDefaultBranch)));
	}

	/**
	 * Assigns anonymous branch names to all commits that do not have a branch name
	 * yet.
	 */
	private static void labelCommitsWithAnonymousBranchNames(Map<String, CommitGraphNode> nodesByName,
			Map<String, String> branchNamesByCommitName) {
		// Generated names are not added to this set. The counter only grows, so two new anonymous
		// names never collide; the set only guards against names already present in the graph.
		Set<String> existingBranchNames = new HashSet<>(
				CollectionUtils.map(nodesByName.values(), CommitGraphNode::getBranchName));

		List<CommitGraphNode> nodesWithoutBranch = CollectionUtils.filter(nodesByName.values(),
				node -> node.getBranchName() == null);

		// Sort nodes by commit timestamp. If commit timestamps are equal, sort by SHA
		// id.
		// We iterate the modes in reverse order. This way leaf nodes are encountered
		// first and by traversing the ancestor nodes of each leaf, going up the tree,
		// we always label the whole branch to which the node belongs.
		nodesWithoutBranch.sort(Comparator.comparingLong(CommitGraphNode::getCommitTimestamp)
				.thenComparing(CommitGraphNode::getName).reversed());

		int anonCounter = 1;
		for (CommitGraphNode node : nodesWithoutBranch) {
			// The node may already have been named while walking up from a newer node earlier in
			// this loop.
			if (node.getBranchName() != null) {
				// Belongs to a previously labeled branch
				continue;
			}
			// Determine a branch name that does not yet exist.
			String branchName = null;
			// For example, if "_anonymous_1" already exists, the first generated name is
			// "_anonymous_2".
			while (branchName == null || existingBranchNames.contains(branchName)) {
				branchName = "_anonymous_" + anonCounter++;
			}

			// Traverse all ancestral nodes of this leaf node. Labels the whole branch.
			while (node != null && node.getBranchName() == null) {
				node.setBranchName(branchName);
				branchNamesByCommitName.put(node.getName(), branchName);

				node = node.getFirstParent();
			}
		}
	}

	/**
	 * Filters the git tree using branch name, start date and end date and adds the
	 * default branch head if needed.
	 */
	protected void filterGitTree(Map<String, CommitGraphNode> nodesByName) throws RepositoryException {
		List<CommitGraphNode> rootNodes = new ArrayList<>();
		List<CommitGraphNode> headNodes = new ArrayList<>();

		for (CommitGraphNode node : CommitGraphNode.topSort(nodesByName.values())) {
			if (!isBranchNameIncludedOrDefaultBranch(node.getBranchName())) {
				deleteNode(nodesByName, node);
				continue;
			}

			if (node.isHead()) {
				headNodes.add(node);
			}
			if (node.isRoot()) {
				rootNodes.add(node);
			}
		}

		// Each root older than startTimestamp is removed, and the walk continues into its
		// successors while they are older too. Heads newer than endTimestamp are removed the same
		// way, walking down to their parents. The headNodes list is not updated, so it still holds
		// removed heads for addDefaultBranchHeadIfNeeded.
		List<CommitGraphNode> rootNodesAfterFilter = filterNodes(rootNodes, nodesByName,
				node -> node.getCommitTimestamp() < startTimestamp, CommitGraphNode::getSuccessors);
		filterNodes(headNodes, nodesByName,
				node -> node.getCommitTimestamp() > endTimestamp, CommitGraphNode::getParents);

		addDefaultBranchHeadIfNeeded(rootNodesAfterFilter, headNodes, nodesByName);
	}

	/** Removes the node. */
	private static void deleteNode(Map<String, CommitGraphNode> nodesByName, CommitGraphNode node) {
		node.remove();
		nodesByName.remove(node.getName());
	}

	/**
	 * Adds {@link CommitGraphNode} for the default branch HEAD, if the default
	 * branch is supposed be imported, but not historically present, per the branch
	 * filter.
	 *
	 * Traverses the graph upwards, building an unbroken history from the head.
	 *
	 * @throws RepositoryException If the default branch head is not present.
	 */
	private void addDefaultBranchHeadIfNeeded(List<CommitGraphNode> filteredRootNodes,
			List<CommitGraphNode> unfilteredHeadNodes, Map<String, CommitGraphNode> nodesByName)
			throws RepositoryException {
		try {
			GitRepositoryInfoIndex gitInfoIndex = gitParameters.getGitInfoIndex();

			Optional<String> previousPreStartRootNodeId = gitInfoIndex.getPreStartRootNode();
			if (previousPreStartRootNodeId.isPresent()) {
				// A recreated pre-start chain ends the work here. If it cannot be recreated, the
				// stale id is dropped and the fallback below runs.
				if (recreatePreStartNodes(nodesByName, previousPreStartRootNodeId.get(), filteredRootNodes,
						unfilteredHeadNodes)) {
					return;
				}
				gitInfoIndex.removePreStartRootNode();
			}

			String defaultBranchName = getDefaultBranchName();

			// If filtering left no commit on the default branch, its head is put back even though
			// it lies outside the range. The head is recorded as pre-start root, so later runs
			// keep it through recreatePreStartNodes. The call fails if no head on the default
			// branch exists at all.
			if (nodesByName.values().stream().noneMatch(node -> node.getBranchName().equals(defaultBranchName))) {
				CommitGraphNode headNode = unfilteredHeadNodes.stream()
						.filter(node -> node.getBranchName().equals(defaultBranchName)).findFirst()
						.orElseThrow(() -> new RepositoryException(
								"Repository does not contain HEAD commit on default branch"));
				nodesByName.put(headNode.getName(), headNode);
				gitInfoIndex.storePreStartRootNode(headNode.getName());
			}
		} catch (StorageException e) {
			throw new RepositoryException("Error when setting default branch head.", e);
		}
	}

	/**
	 * Recreates the previous root node of a default branch, used to prevent
	 * freezing indexed data from becoming an orphan commit. Will connect the node
	 * filtered rootNodes, so that bidirectional traversal of the graph is
	 * guaranteed for later imports (pre-start nodes may be garbage collected).
	 *
	 * @return true, if pre-start root commit could be recreated, e.g. if the root
	 *         commit was found.
	 */
	private boolean recreatePreStartNodes(Map<String, CommitGraphNode> nodesByName,
			String previousPreStartRootNodeCommitId, List<CommitGraphNode> filteredRootNodes,
			List<CommitGraphNode> unfilteredHeadNodes) throws RepositoryException {
		Optional<RevCommit> previousPreStartRootNodeCommit = repository
				.getOptionalCommit(previousPreStartRootNodeCommitId);
		// Without the commit in the local repository the chain cannot be rebuilt, so the caller
		// forgets the old root and may store a new one.
		if (previousPreStartRootNodeCommit.isEmpty()) {
			// If a hard-reset onto a pre-start root commit happened, the index gets
			// recreated entirely and persists the reset location as the new pre-start root
			// commit.
			// The running importing run will stabilize based on the reset location.
			return false;
		}

		String defaultBranchName = getDefaultBranchName();
		Optional<CommitGraphNode> defaultBranchHead = unfilteredHeadNodes.stream()
				.filter(node -> node.getBranchName().equals(defaultBranchName)).findFirst();
		if (defaultBranchHead.isEmpty()) {
			return false;
		}

		List<RevCommit> nodes = collectPreStartNodes(nodesByName, previousPreStartRootNodeCommit.get().getName(),
				defaultBranchHead.get());

		List<CommitGraphNode> insertedNodes = new ArrayList<>(nodes.size());
		for (RevCommit commit : nodes) {
			CommitGraphNode node = new GitCommitGraphNode(commit);

			nodesByName.put(node.getName(), node);
			insertedNodes.add(node);
		}

		// The default branch root that survived filtering is linked to the inserted chain. This
		// keeps the graph connected from the head down to the pre-start root.
		if (!insertedNodes.isEmpty()) {
			// Since the default branch usually has a 1:1 mapping to the default branch
			// name, we can connect the filteredRootNodes to the default branch, which is
			// guaranteed to be resolvable as present as we just inserted the nodes.
			// This saves the earlier loadAllCommits loading of all reachable nodes.
			filteredRootNodes.stream().filter(node -> node.getBranchName().equals(defaultBranchName)).findFirst()
					.ifPresent(node -> node.resolveAndSetBranch(nodesByName, defaultBranchName));
		}

		// The default branch will be used to not resolve non-default IMPORTANT branches.
		insertedNodes.forEach(node -> node.resolveAndSetBranch(nodesByName, defaultBranchName));

		return true;
	}

	/**
	 * Collects the commits along the first-parent chain from the defaultBranchRoot
	 * to the preStartRootNodeId that are not yet present as a key in nodesByName.
	 * The last commit of the chain is always included.
	 *
	 * @throws RepositoryException If the chain does not end at the
	 *                             preStartRootNodeId.
	 */
	private List<RevCommit> collectPreStartNodes(Map<String, CommitGraphNode> nodesByName, String preStartRootNodeId,
			CommitGraphNode defaultBranchRoot) throws RepositoryException {
		List<RevCommit> nodes = new ArrayList<>();
		RevCommit next = repository.getCommit(defaultBranchRoot.getName());
		// The walk follows first parents from the default branch head until it meets the pre-start
		// root or a commit without parents. Commits already in the graph are skipped, but the
		// final commit is always added.
		while (next.getParentCount() > 0 && !next.getName().equals(preStartRootNodeId)) {
			CommitGraphNode existingNode = nodesByName.get(next.getName());
			if (existingNode == null) {
				nodes.add(next);
			}
			next = repository.getCommit(next.getParent(0).getName());
		}
		nodes.add(next);
		// Reaching a parentless commit that is not the pre-start root means the root is not on the
		// head's first-parent chain.
		if (!next.getName().equals(preStartRootNodeId)) {
			throw new RepositoryException(
					"Could not preserve original pre start root commit. Probably a big/strange structure was committed at once?");
		}
		return nodes;
	}

	/**
	 * Starts at baseNodes and traverses adjacent nodes. Will traverse adjacent
	 * nodes if filterCondition is met and removes each filtered node from
	 * nodesByName.
	 *
	 * @return Nodes present after filtering based on filterCondition.
	 */
	private static List<CommitGraphNode> filterNodes(Collection<CommitGraphNode> baseNodes,
			Map<String, CommitGraphNode> nodesByName, Predicate<CommitGraphNode> filterCondition,
			Function<CommitGraphNode, List<CommitGraphNode>> adjacentNodeSupplier) {
		return filterNodes(baseNodes, nodesByName, filterCondition, adjacentNodeSupplier, null);
	}

	/**
	 * Starts at baseNodes and traverses adjacent nodes. Will traverse adjacent
	 * nodes if filterCondition is met, calling nodeAction (if not null) for each
	 * filtered node and removing it from nodesByName.
	 *
	 * @return Nodes present after filtering based on filterCondition.
	 */
	private static List<CommitGraphNode> filterNodes(Collection<CommitGraphNode> baseNodes,
			Map<String, CommitGraphNode> nodesByName, Predicate<CommitGraphNode> filterCondition,
			Function<CommitGraphNode, List<CommitGraphNode>> adjacentNodeSupplier,
			Consumer<CommitGraphNode> nodeAction) {
		Stack<CommitGraphNode> nodesToProcess = new Stack<>();
		nodesToProcess.addAll(baseNodes);

		List<CommitGraphNode> postFilterNodes = new ArrayList<>();

		while (!nodesToProcess.isEmpty()) {
			CommitGraphNode node = nodesToProcess.pop();
			if (filterCondition.test(node)) {
				// Adjacent nodes are collected before the node is deleted. nodeAction sees the
				// node before it leaves the graph.
				nodesToProcess.addAll(adjacentNodeSupplier.apply(node));
				if (nodeAction != null) {
					nodeAction.accept(node);
				}
				deleteNode(nodesByName, node);
			} else {
				postFilterNodes.add(node);
			}
		}

		return postFilterNodes;
	}

	/**
	 * Checks against the GIT repository that the revisions from the commit tree are
	 * still consistent with the commits from the git repository. The consistency is
	 * defined by the parent commits and the branch name of a commit.
	 * 
	 * @return All commits found by looking at provided commit tree.
	 * @throws StorageException Whenever storing data failed.
	 * @throws RepositoryNeedsRollbackException In order to deal with corrupt
	 *                                          structures in GIT.
	 */
	private Set<String> checkIfRollbackNeededAndGetExistingCommits(ICommitTree commitTree,
			Map<String, CommitGraphNode> nodesByName)
			throws RepositoryNeedsRollbackException, StorageException {
		Map<String, Long> rollbackTo = new HashMap<>();
		Map<String, String> warningsByBranch = new HashMap<>();

		Set<String> existingCommits = new HashSet<>();

		for (ICommitTreeNode commitNode : commitTree.getAllNodes()) {
			String commitName = commitNode.getRevision().getRevision();
			existingCommits.add(commitName);

			Pair<Boolean, String> isConsistentAndWarning = isConsistent(commitNode, nodesByName.get(commitName));
			if (!isConsistentAndWarning.getFirst() && commitNode.getAdjustedTimestamp().isPresent()) {
				String branchName = commitNode.getRevision().getBranchName();
				// An inconsistent node only triggers a rollback if it has an adjusted timestamp;
				// the rollback point per branch is one millisecond before the oldest such node.
				// For example, inconsistent nodes on branch "b" at 500 and 300 give a rollback
				// point of 299 for "b".
				rollbackTo.merge(branchName, commitNode.getAdjustedTimestamp().getAsLong() - 1, Math::min);

				// Store the warning per branch that led to the minimal rollback. It is the
				// oldest one and thus the most interesting.
				if (rollbackTo.get(branchName) == commitNode.getAdjustedTimestamp().getAsLong() - 1) {
					warningsByBranch.put(branchName, isConsistentAndWarning.getSecond());
				}
			}
		}
		if (!rollbackTo.isEmpty()) {
			StringBuilder builder = new StringBuilder(
					"Performing rollback to compensate for changed git structure. Reasons:");
			for (String warning : warningsByBranch.values()) {
				builder.append("\n").append(warning);
			}
			String rollbackReason = builder.toString();
			// The warning is logged only if the postponed rollback index has no entry with
			// identical text. The exception is thrown either way.
			if (!gitParameters.getPostponedRollbackIndex().hasEntryWithSameReason(rollbackReason)) {
				// Only write this on when we didn't try the same rollback before (only the
				// timestamp changed).
				warningLogger.accept(rollbackReason);
				gitParameters.getPostponedRollbackIndex().addEntry(rollbackReason, System.currentTimeMillis());
			}
			throw new RepositoryNeedsRollbackException(rollbackReason, rollbackTo);
		}

		return existingCommits;
	}

	/**
	 * Checks whether the branch name and parents of the two revisions are the same.
	 * The branch name of the git node should be equal to the branch name of the
	 * commit-tree node.
	 */
	private Pair<Boolean, String> isConsistent(ICommitTreeNode commitNode, CommitGraphNode gitNode) {
		if (gitNode == null) {
			return Pair.createPair(false,
					"Encountered commit that is not present in the git repository any more: " + commitNode
							+ ". This was likely removed by a rebase or force push operation.");
		}

		String commitTreeBranchName = commitNode.getRevision().getBranchName();
		if (!commitTreeBranchName.equals(gitNode.getBranchName())) {
			if (branchLabeler.getSuggestions().hasHigherImportance(gitNode.getBranchName(), commitTreeBranchName)) {
				return Pair.createPair(false,
						"Overwritten branch " + commitTreeBranchName + " with " + gitNode.getBranchName()
								+ " likely caused by a fast-forward merge.");
			}
			return Pair.createPair(false, "Branch name inconsistent between commit tree and git: "
					+ commitNode.getRevision() + " Git: " + gitNode.getName()
					+ "@" + gitNode.getBranchName());
		}

		Set<String> commitParents = CollectionUtils.mapToSet(commitNode.getParentRevisions(),
				CommitTreeRevision::getRevision);
		List<String> gitParents = CollectionUtils.map(gitNode.getParents(), CommitGraphNode::getName);

		// We do not check whether the order of parent nodes is the same in the parent
		// lists.
		boolean parentListsEqual = commitParents.containsAll(gitParents);
		String warning = "";
		if (!parentListsEqual) {
			warning = "Parent commits in commit tree do not match parents in git. Commit tree node:" + commitNode
					+ " vs Git: " + gitParents;
		}

		return Pair.createPair(parentListsEqual, warning);
	}

	/**
	 * Add new nodes so that all nodes in the git tree that are not in the commit
	 * tree are added. The 'new' nodes are quicker to find using the existing commit
	 * SHA IDs.
	 */
	private void insertNewNodesIntoCommitTree(ICommitTree commitTree, Map<String, CommitGraphNode> nodesByName,
			Set<String> existingCommits) throws StorageException {
		for (CommitGraphNode node : CommitGraphNode.topSort(nodesByName.values())) {
			if (existingCommits.contains(node.getName())) {
				continue;
			}

			List<CommitTreeRevision> parentRevisions = CollectionUtils.map(node.getParents(), parent -> new CommitTreeRevision(parent.getName(), parent.getBranchName()));

			long timestamp = node.getCommitTimestamp();
			// For example, with a start timestamp of 1000, a pre-start commit at 800 is stored
			// with timestamp 1000.
			if (gitParameters.getGitInfoIndex().getPreStartRootNode().isPresent()) {
				// In cases where we imported a previous root node for the default branch, we
				// ingest commits outside of the specified revision range. To avoid these
				// commits throwing off further import runs, the timestamps of those commits
				// are adjusted to the start timestamp.
				timestamp = Math.max(getStartTimestamp(), timestamp);
			}
			// This may prepend a parent both to the graph node and to parentRevisions, so it must
			// run before the node is added to the tree.
			addParentRevisionsBasedOnLatestReachableCommitOnBranch(commitTree, nodesByName, node, parentRevisions);
			commitTree.addNode(new CommitTreeRevision(node.getName(), node.getBranchName()), timestamp, parentRevisions, warningLogger);
		}
	}

	/**
	 * this will add the last node for the given branch as the first parent node.
	 * This is needed when the parent revisions of a node do not contain the previous
	 * revision on the same branch. This happens for rebased commits.
	 */
	private void addParentRevisionsBasedOnLatestReachableCommitOnBranch(ICommitTree commitTree, Map<String, CommitGraphNode> nodesByName,
			CommitGraphNode node, List<CommitTreeRevision> parentRevisions) {
		String branchName = node.getBranchName();
		// Without the branch in the tree there is no earlier revision of it that could be
		// disconnected.
		if (!commitTree.getAllKnownBranchNames().contains(branchName)) {
			// when we do not have this branch in the tree yet, we know there is no
			// potential gap.
			return;
		}
		CommitTreeRevision differentRevisionWithSameBranch = getClosestReachableRevisionFromSameBranch(node);
		if (differentRevisionWithSameBranch == null) {
			return;
		}
		// If the nearest same-branch ancestor is already a parent, the node is unchanged.
		if (parentRevisions.contains(differentRevisionWithSameBranch)) {
			return;
		}

		// We have different PotentiallyRebasedRevisions as parents to our
		// commit-tree-node, but from the same branch.
		// This scenario is possible in case of a rebase + force push. If we push y
		// commits to branch b which contains x commits older than y (i.e., directly
		// based on master), and y < x, we only replace y commits of b. Remaining parent
		// commits from older b commits remain in the commit tree graph even though they
		// are no longer connected to the actual branch pointer.

		// If that is the case we want to use the "oldest" node of our parents BUT still
		// have all other parents that are not on the branch in our relevant parent
		// (i.e. all we do is replace parent commits of the last branch head by just the
		// last one of that branch as all other parent commits have rolled out of the
		// relevant graph anyways).
		// Add LIFO-Style (insertion at front), because we found the latest reachable
		// revision and want it first, but also want the other commits on first level.

		// if there is an existing parent revision coming from the same branch, log a
		// warning that this might be caused by a rebase and force push.
		Optional<CommitTreeRevision> parentFromSameBranch = parentRevisions.stream().filter(n -> n.getBranchName().equals(branchName)).findFirst();
		parentFromSameBranch.ifPresent(commitTreeRevision -> warningLogger.accept(String.format(
				"Attempting to add revision %s as first parent for node %s but already contains a parent revision %s on same branch. "
						+ "Will use the new one, as it is the latest on the branch. This is likely caused by a diamond in the git tree. Melnevo should be able to work around it.",
				differentRevisionWithSameBranch, node, commitTreeRevision)));
		node.addAsFirstParent(nodesByName.get(differentRevisionWithSameBranch.getRevision()));
		parentRevisions.add(0, differentRevisionWithSameBranch);
	}

	/**
	 * This will return the first reachable {@link CommitTreeRevision} from a node
	 * having the same branch name as the given node.
	 */
	private static @Nullable CommitTreeRevision getClosestReachableRevisionFromSameBranch(CommitGraphNode node) {
		// This is a breadth-first search, so the ancestor with the fewest hops wins, and direct
		// parents are checked first. Parents of a node on the same branch are never queued.
		Queue<CommitGraphNode> queue = new ArrayDeque<>(node.getParents());
		Set<CommitGraphNode> queuedNodes = new HashSet<>();
		while (!queue.isEmpty()) {
			CommitGraphNode reachableRevision = queue.poll();
			if (reachableRevision.getBranchName().equals(node.getBranchName())) {
				return new CommitTreeRevision(reachableRevision.getName(), reachableRevision.getBranchName());
			} else {
				// only parents queued the first time
				// we do that, because we do not want to queue the parents of parents on the
				// same branch again and again and may even land in an endless loop.
				for (CommitGraphNode parent : reachableRevision.getParents()) {
					// Sets.add() returns true if the element was not already in the set.
					if (queuedNodes.add(parent)) {
						queue.add(parent);
					}
				}
			}
		}
		return null;
	}

	/**
	 * @param parentRevision not null!
	 */
	public RepositoryChangeSet getChangeSet(CommitTreeRevision revision, CommitTreeRevision parentRevision)
			throws RepositoryException {
		synchronizeIfNecessary(revision.getRevision());
		RevCommit commit = repository.getCommit(revision.getRevision());

		long commitTimestamp = new GitCommitGraphNode(commit).getCommitTimestamp();
		RepositoryChangeSet changes = new RepositoryChangeSet(revision.getRevision(),
				new CommitDescriptor(revision.getBranchName(), commitTimestamp),
				commit.getAuthorIdent().getName(), commit.getFullMessage(), getCodePatternSupport(), startTimestamp);

		repository.createChangeEntries(commit, repository.getCommit(parentRevision.getRevision()), changes,
				parentRevision.getBranchName(), "", gitParameters.getSubModuleRecursionDepth());

		return changes;
	}

	/** {@inheritDoc} */
	public boolean supportsSkipping() {
		return true;
	}

	/** Crawls the given revision after synchronizing if necessary. */
	public Set<String> crawl(CommitTreeRevision revision) throws RepositoryException {
		synchronizeIfNecessary(revision.getRevision());

		return crawl(repository.getCommit(revision.getRevision()));
	}

	/**
	 * Synchronizes if necessary. A synchronization is necessary whenever the
	 * revision differs from the last synchronized one and is not present in the
	 * local repository.
	 */
	private void synchronizeIfNecessary(String revision) throws RepositoryException {

		// A null revision never triggers a sync. The revision is remembered even when it was
		// already present locally, so repeated calls skip the lookup.
		if (revision == null || revision.equals(lastSynchronizedRevision)) {
			return;
		}
		if (repository.getOptionalCommit(revision).isEmpty()) {
			doSynchronize();
		}

		lastSynchronizedRevision = revision;
	}

	/**
	 * Update local repository from remote. Only uses {@link #getRefSpecs()}
	 * (without {@link #onSynchronizeSuccessful()}) and is therefore not suited for
	 * regular synchronize operations.
	 */
	public void synchronizeUsingRefSpecs() throws RepositoryException {
		repository.synchronize(getRefSpecs());
	}

	/**
	 * Update local repository from remote AND perform necessary finalization work.
	 */
	public void doSynchronize() throws RepositoryException {
		synchronizeUsingRefSpecs();
		onSynchronizeSuccessful();
	}

	/**
	 * Invoked when synchronization was successful: the synchronized repository may hold new commits, so the commit
	 * tree must be expanded (unless its refs are unchanged).
	 */
	protected void onSynchronizeSuccessful() throws RepositoryException {
		try {
			setCommitTreeExpansionNeeded(true);
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/** Crawls the files of the given commit, including submodules. */
	private Set<String> crawl(RevCommit commit) throws RepositoryException {
		return repository.crawl(commit, gitParameters.getSubModuleRecursionDepth());
	}

	/** {@inheritDoc} */
	@Override
	public byte[] getContent(String path, CommitTreeRevision revision) throws RepositoryException {
		synchronizeIfNecessary(revision.getRevision());

		return repository.getContent(path, revision.getRevision(), gitParameters.getSubModuleRecursionDepth())
				.orElseThrow(
						() -> new RepositoryException("File " + path + " not found for revision " + revision.getRevision()));
	}

	/** {@inheritDoc} */
	public Pair<String, String> getAuthorAndCommitMessage(CommitTreeRevision revision,
			List<CommitTreeRevision> parentRevisions) throws RepositoryException {
		synchronizeIfNecessary(revision.getRevision());
		RevCommit commit = repository.getCommit(revision.getRevision());
		return new Pair<>(commit.getAuthorIdent().getName(), commit.getFullMessage());
	}

	/** {@inheritDoc} */
	public String getEmail(CommitTreeRevision revision, List<CommitTreeRevision> parentRevisions)
			throws RepositoryException {
		synchronizeIfNecessary(revision.getRevision());
		RevCommit commit = repository.getCommit(revision.getRevision());
		return commit.getAuthorIdent().getEmailAddress();
	}

	/** {@inheritDoc} */
	public boolean lastGarbageCollectionWasBefore(Instant threshold) throws StorageException {
		if (gitParameters.getGitInfoIndex() == null) {
			return false;
		}

		Optional<Instant> lastGcInstant = gitParameters.getGitInfoIndex().getLastGarbageCollectionInstant();
		// A missing record counts as overdue; without an info index this always returns false.
		return lastGcInstant.map(instant -> instant.isBefore(threshold)).orElse(true);
	}

	/** {@inheritDoc} */
	public void storeGarbageCollectionNow() throws StorageException {
		if (gitParameters.getGitInfoIndex() == null) {
			return;
		}
		gitParameters.getGitInfoIndex().storeGarbageCollectionTimestamp(Instant.now());
	}

	/**
	 * @return true when the time passed since the last commit tree expansion is
	 *         more than {@link #MAXIMUM_TIME_BETWEEN_COMMIT_TREE_EXPANSIONS}
	 */
	private boolean shouldExpandBasedOnPassedTimeSinceLastExpansion() throws StorageException {
		if (gitParameters.getGitInfoIndex() == null) {
			// Without an info index, elapsed time never forces an expansion.
			return false;
		}

		Optional<Instant> lastExpansionInstant = gitParameters.getGitInfoIndex().getLastCommitTreeExpansion();
		// No recorded expansion counts as overdue. For example, a last expansion 90 minutes ago is
		// more than one hour back and yields true.
		return lastExpansionInstant
				.map(instant -> instant.isBefore(
						Instant.now().minus(MAXIMUM_TIME_BETWEEN_COMMIT_TREE_EXPANSIONS)))
				.orElse(true);
	}

	/** Stores the Instant of the last commit tree expansion. */
	private void storeLastExpansionTimestamp() throws StorageException {
		if (gitParameters.getGitInfoIndex() == null) {
			return;
		}
		gitParameters.getGitInfoIndex().setLastCommitTreeExpansion(Instant.now());
	}

	/** {@inheritDoc} */
	public void setCommitTreeExpansionNeeded(boolean expansionNeeded) throws StorageException {
		if (gitParameters.getGitInfoIndex() != null) {
			gitParameters.getGitInfoIndex().setCommitTreeExpansionNeeded(expansionNeeded);
		}
	}

	/** {@inheritDoc} */
	public void close() {
		if (repository != null) {
			repository.close();
		}
	}

	/** {@inheritDoc} */
	public boolean isGerritConnection() {
		return false;
	}

	/**
	 * Updates the local {@link GitBranchPointerIndex} from the current git
	 * repository state.
	 *
	 * @param nodesByName List of nodes used to check whether the branch pointer is
	 *                    used by the current configuration.
	 */
	private void updateBranchPointerIndexFromGitRepository(Map<String, CommitGraphNode> nodesByName)
			throws RepositoryException {
		Map<String, String> branchToShaMap = new HashMap<>();
		GitBranchPointerIndex gitBranchPointerIndex = gitParameters.openBranchPointerIndex();
		try (Git git = new Git(getRepository()); RevWalk revWalk = new RevWalk(getMainRepository().getRepository())) {
			// ALL lists both local and remote-tracking branches; the check below keeps only refs
			// under refs/heads/.
			List<Ref> refs = git.branchList().setListMode(ListBranchCommand.ListMode.ALL).call();
			for (Ref ref : refs) {
				String branchName = ref.getName();

				if (branchName.startsWith(Constants.R_REMOTES + "origin/")
						|| !branchName.startsWith(Constants.R_HEADS)) {
					continue;
				}

				// For example, "refs/heads/feature" becomes "feature".
				branchName = StringUtils.stripPrefix(branchName, Constants.R_HEADS);
				if (branchName.equals("HEAD")) {
					// This is an unused config-pointer which points to the default branch, and
					// results in same-named branches with different SHA1s -> ignored
					continue;
				}

				Optional<RevCommit> commit = determineCommitFromRef(ref, revWalk);
				if (commit.isEmpty()) {
					continue;
				}

				// Only branches whose tip survived filtering are stored in the lookup.
				if (!nodesByName.containsKey(commit.get().getName())) {
					// Commit is not in current pre-loaded commits and thereby filtered out via the
					// timestamp filter/not on good branch
					continue;
				}

				branchToShaMap.put(branchName, commit.get().getName());
			}
			// The whole lookup is written in one call, built from this run's branches only.
			gitBranchPointerIndex.storeBranchPointerLookup(branchToShaMap);
		} catch (GitAPIException | IOException | StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/** {@inheritDoc} */
	public Long getGerritMinimalCreationTimestamp() {
		return null;
	}
}
