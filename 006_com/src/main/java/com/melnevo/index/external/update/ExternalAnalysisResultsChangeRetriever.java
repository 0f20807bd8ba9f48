package com.melnevo.index.external.update;

import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;

import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Retrieves the newly uploaded external analysis results and adds them as
 * revision nodes to the given commit tree.
 * 
 */
@ASolmeRioProcessor(description = "Loads changes from an ExternalAnalysisResultIndex.")
public class ExternalAnalysisResultsChangeRetriever extends ExternalUploadChangeRetrieverBase {

	/** Field parameter key for the commit tree index. */
	public static final String COMMIT_TREE_INDEX_NAME = "external-analysis-commit-tree";

	/**
	 * Store containing the external analysis results.
	 */
	@ASolmeRioFieldParameter(parameter = "external-analysis-results", attribute = "raw-store")
	public IStore externalAnalysisResultStore;

	/**
	 * Index containing the {@link CommitTreeNode}s and their
	 * {@link CommitDescriptor}s of each external analysis result.
	 */
	@ASolmeRioFieldParameter(parameter = "external-analysis-commit-tree", attribute = "rw-index")
	public CommitTreeIndex commitTreeIndex;

	/**
	 * Status index used to mark commits as queued, skipped, etc for processing.
	 */
	@ASolmeRioFieldParameter(parameter = "external-analysis-status", attribute = "rw-index")
	public ExternalAnalysisStatusIndex statusIndex;

	/** The project's commits, which the commit of a persisted upload joins. */
	@ASolmeRioFieldParameter(parameter = "commit-descriptors", attribute = "r-index")
	public CommitDescriptorIndex commitDescriptorIndex;

	/** Constructor */
	public ExternalAnalysisResultsChangeRetriever() {
		// SolmeRio instantiates this class
	}

	/**
	 * Adds the new uploads, then returns the commit of the oldest upload whose results are not yet persisted (its node
	 * marked analyzed) as a commit of the project (after the project's commit before it), so that the change of the
	 * commit tree under this commit starts the {@link ExternalAnalysisResultsPersister}; null if there is none. One
	 * upload is handed on a run, as the retriever is periodic.
	 */
	@Override
	public Object process() throws SolmeRioException {
		super.process();
		CommitTree tree = commitTreeIndex.loadTree();
		CommitTreeNode next = tree.getNextSchedulableNode(node -> true);
		if (next == null) {
			return null;
		}
		next.setState(ECommitTreeNodeState.ANALYZED);
		commitTreeIndex.storeTree(tree);
		CommitDescriptor commit = new CommitDescriptor(next.getBranchName(), next.getOriginalTimestamp());
		ParentedCommitDescriptor known = commitDescriptorIndex.getCommit(commit);
		if (known != null) {
			return known;
		}
		return new ParentedCommitDescriptor(commit,
				commitDescriptorIndex.getFirstActualCommitBefore(commit, Long.MIN_VALUE).stream().toList());
	}

	/**
	 * Added commit-tree nodes need no further processing here.
	 */
	@Override
	protected void processCommitTreeNode(CommitTreeNode node) {
		// we do not (yet) need to process the added commit-tree node
	}

	/** {@inheritDoc} */
	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	/** {@inheritDoc} */
	@Override
	protected IStore getUploadStore() {
		return externalAnalysisResultStore;
	}

	/**
	 * {@inheritDoc} This is set to "external analysis".
	 */
	@Override
	protected String getRepositoryIdentifier() {
		return "external analysis";
	}

	/**
	 * Besides adding the commit tree node, this method also marks this revision
	 * as queued for processing.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	protected void addNode(ICommitTree commitTree, ParentedCommitDescriptor parentedCommit,
			List<CommitTreeRevision> changedRevisions) throws StorageException {
		// The node is added first, so the status is marked queued only after super.addNode
		// succeeds; if it throws, no status entry is written for this revision.
		super.addNode(commitTree, parentedCommit, changedRevisions);
		markUploadAs(EExternalAnalysisProcessingStatus.QUEUED, parentedCommit);
	}

	/**
	 * Marks the given revision with the {@link EExternalAnalysisProcessingStatus}
	 * ({@link ExternalAnalysisStatusInfo}).
	 */
	private void markUploadAs(EExternalAnalysisProcessingStatus processingStatus, CommitDescriptor commit)
			throws StorageException {
		// An existing status is reused, so processing steps accumulate on one entry per commit
		// instead of being replaced on each call.
		ExternalAnalysisStatusInfo status = statusIndex.getStatus(commit);
		if (status == null) {
			// The partition is set only when the status entry is first created, so later calls for
			// the same commit never change it.
			status = new ExternalAnalysisStatusInfo(commit, true);

			// A null result is tolerated: the status entry is then stored without a partition
			// instead of failing the whole upload.
			ExternalAnalysisCommitInfo commitInfo = ExternalAnalysisResultIndex
					.loadCommitInfo(externalAnalysisResultStore, commit);

			// commitInfo may be missing from the store
			if (commitInfo != null) {
				status.addPartition(commitInfo.getPartition());
			}
		}
		// Every call appends a step, so a revision first queued and later skipped keeps both steps
		// in that order.
		status.addProcessingStep(new ExternalAnalysisProcessingStepInfo(processingStatus, true));
		statusIndex.updateStatus(status);
	}

	/** {@inheritDoc} */
	@Override
	protected void reportSkippedNode(CommitTreeNode node) {
		// The skipped node's commit is identified by its branch name and its original timestamp.
		CommitDescriptor commit = new CommitDescriptor(node.getBranchName(), node.getOriginalTimestamp());

		// A storage failure is only logged, so reporting one skipped node never aborts the
		// retrieval; that commit's status then stays as it was.
		try {
			markUploadAs(EExternalAnalysisProcessingStatus.SKIPPED, commit);
		} catch (StorageException e) {
			super.getLogger().error(e);
		}
	}

}
