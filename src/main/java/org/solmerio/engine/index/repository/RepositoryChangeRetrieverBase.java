package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.repository.ProjectRepositoryChangeIndex.ProjectRepositoryStatus;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogEntryAggregate;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.index.issues.IssueIndex;

/**
 * Base class of processors that retrieve the changes of a repository: they open a connection (built by the
 * subclass), add the commits not yet known to the stored commit tree and store the tree again, and add its branches to
 * the project's repository status. Returns the next commit to analyse (its parents analysed before), marked as
 * scheduled and logged in the repository log (with the project's issues that its message names), or null: the
 * trigger is periodic, and the job's change of the commit tree under this commit starts the content updater. The
 * revision of the scheduled commit is recorded with it. A repository that no longer holds the analysed commits (e.g.
 * after a force push) requests the rollback to before them.
 */
public abstract class RepositoryChangeRetrieverBase extends SolmeRioProcessorBase implements ICancelable {

	/** Whether the connector only serves hidden elements (elements not shown as regular code). */
	@ASolmeRioFieldParameter(parameter = "hidden-element-connector", attribute = "value", optional = true,
			description = "Whether the connector only serves hidden elements.")
	public boolean hiddenElementConnector = false;

	/**
	 * The repository log index shared by all connections of the project, which gets the entry of each scheduled
	 * commit.
	 */
	@ASolmeRioFieldParameter(parameter = "repository-log", attribute = "rw-index", optional = true,
			description = "The repository log index.")
	public RepositoryLogIndex globalLogIndex;

	/** The project's issues, whose ids the commit messages may name. */
	@ASolmeRioFieldParameter(parameter = IssueIndex.INDEX_NAME, attribute = "r-index",
			description = "The project's issues.")
	public IssueIndex issueIndex;

	/** The issues named by each scheduled commit's message, and the commits of each issue. */
	@ASolmeRioFieldParameter(parameter = RepositoryCommitIssueMappingIndex.INDEX_NAME, attribute = "rw-index",
			description = "The issues of the commits.")
	public RepositoryCommitIssueMappingIndex commitIssueMappingIndex;

	/** The index holding the commit tree of the repository. */
	@ASolmeRioFieldParameter(parameter = "commit-tree", attribute = "rw-index", description = "The commit tree index.")
	public CommitTreeIndex commitTreeIndex;

	/** The branches and default branch of the project's repositories, which the branches of the tree join. */
	@ASolmeRioFieldParameter(parameter = ProjectRepositoryChangeIndex.INDEX_NAME, attribute = "rw-index",
			description = "The project repository change index.")
	public ProjectRepositoryChangeIndex repositoryChangeIndex;

	/** The commits under which the revisions are analysed, which gets the revision of each scheduled commit. */
	@ASolmeRioFieldParameter(parameter = RepositoryRevisionIndex.INDEX_NAME, attribute = "rw-index",
			description = "The repository revision index.")
	public RepositoryRevisionIndex revisionIndex;

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		try {
			IRepositoryConnection connection = createRepositoryConnection();
			try {
				CommitTree tree = commitTreeIndex.loadTree();
				if (tree.getDefaultBranchName() == null) {
					tree.setDefaultBranchName(connection.getDefaultBranchName());
				}
				int nodesBefore = tree.getAllNodes().size();
				connection.expandCommitTree(tree);
				CommitTreeNode next = tree.getNextSchedulableNode(node -> true);
				ParentedCommitDescriptor commit = null;
				if (next != null) {
					next.setState(ECommitTreeNodeState.SCHEDULED);
					commit = new ParentedCommitDescriptor(next.getAdjustedCommitDescriptor(),
							CollectionUtils.map(next.getParents(), CommitTreeNode::getAdjustedCommitDescriptor));
					storeLogEntry(connection, next);
					revisionIndex.addCommit(next.getRevision().getRevision(), commit);
				}
				commitTreeIndex.storeTree(tree);
				Set<String> branchNames = repositoryChangeIndex.getRepositoryStatus().getBranchNames();
				branchNames.addAll(tree.getAllKnownBranchNames());
				repositoryChangeIndex.setRepositoryStatus(new ProjectRepositoryStatus(tree.getDefaultBranchName(),
						branchNames));
				getLogger().info("Retrieved " + (tree.getAllNodes().size() - nodesBefore) + " new commits from "
						+ connection.getLocationDescription());
				return commit;
			} finally {
				connection.close();
			}
		} catch (RepositoryNeedsRollbackException e) {
			return e.toRollbackRequest();
		} catch (RepositoryException e) {
			throw new SolmeRioException("Retrieving the changes of the repository failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Stores the repository log entry of the node's commit: author (and email), message and the numbers of files
	 * added, changed and deleted compared to its first parent (all files count as added if it has none); and the
	 * project's issues whose ids its message names as a word (not within a longer word or id) as the commit's issues.
	 */
	private void storeLogEntry(IRepositoryConnection connection, CommitTreeNode node)
			throws RepositoryException, StorageException {
		CommitTreeRevision revision = node.getRevision();
		List<ERepositoryChangeType> changes = new ArrayList<>();
		if (node.getParents().isEmpty()) {
			connection.crawl(revision).forEach(path -> changes.add(ERepositoryChangeType.ADD));
		} else {
			changes.addAll(connection.getChangeSet(revision,
					node.getParents().get(0).getRevision()).getChanges().values());
		}
		Pair<String, String> authorAndMessage = connection.getAuthorAndCommitMessage(revision,
				node.getParentRevisions());
		if (globalLogIndex != null) {
			globalLogIndex.setEntry(new RepositoryLogEntryAggregate(List.of(new RepositoryLogEntry(
					revision.getRevision(), node.getAdjustedCommitDescriptor(), authorAndMessage.getSecond(),
					authorAndMessage.getFirst(), Collections.frequency(changes, ERepositoryChangeType.ADD),
					Collections.frequency(changes, ERepositoryChangeType.EDIT),
					Collections.frequency(changes, ERepositoryChangeType.DELETE),
					connection.getConnectionIdentifier())), connection.getEmail(revision, node.getParentRevisions())));
		}
		String message = StringUtils.emptyIfNull(authorAndMessage.getSecond());
		List<String> issueIds = CollectionUtils.filter(issueIndex.getAllKeys(), id -> message.contains(id) && Pattern
				.compile("(?<![\\w-])" + Pattern.quote(id) + "(?![\\w-])").matcher(message).find());
		if (!issueIds.isEmpty()) {
			commitIssueMappingIndex.addMapping(node.getAdjustedCommitDescriptor(), issueIds);
		}
	}

	/** {@inheritDoc} Processors run to their end; the engine does not cancel them. */
	@Override
	public boolean isCanceled() {
		return false;
	}

	/** Creates the connection to the repository. */
	protected abstract IRepositoryConnection createRepositoryConnection() throws RepositoryException;
}
