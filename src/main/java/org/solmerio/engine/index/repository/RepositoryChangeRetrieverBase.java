package org.solmerio.engine.index.repository;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Base class of processors that retrieve the changes of a repository: they open a connection (built by the
 * subclass), add the commits not yet known to the stored commit tree and store the tree again. Returns the next commit
 * to analyse (its parents analysed before), marked as scheduled, or null: the trigger is periodic, and the job's
 * change of the commit tree under this commit starts the content updater.
 */
public abstract class RepositoryChangeRetrieverBase extends SolmeRioProcessorBase implements ICancelable {

	/** Whether the connector only serves hidden elements (elements not shown as regular code). */
	@ASolmeRioFieldParameter(parameter = "hidden-element-connector", attribute = "value", optional = true, description = "Whether the connector only serves hidden elements.")
	public boolean hiddenElementConnector = false;

	/** The repository log index shared by all connections of the project. */
	@ASolmeRioFieldParameter(parameter = "repository-log", attribute = "r-index", optional = true, description = "The repository log index.")
	public RepositoryLogIndex globalLogIndex;

	/** The index holding the commit tree of the repository. */
	@ASolmeRioFieldParameter(parameter = "commit-tree", attribute = "rw-index", description = "The commit tree index.")
	public CommitTreeIndex commitTreeIndex;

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
				}
				commitTreeIndex.storeTree(tree);
				getLogger().info("Retrieved " + (tree.getAllNodes().size() - nodesBefore) + " new commits from "
						+ connection.getLocationDescription());
				return commit;
			} finally {
				connection.close();
			}
		} catch (RepositoryException e) {
			throw new SolmeRioException("Retrieving the changes of the repository failed: " + e.getMessage(), e);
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
