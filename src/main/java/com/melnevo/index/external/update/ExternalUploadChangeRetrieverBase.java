package com.melnevo.index.external.update;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;

/**
 * Base class of processors that add the commits of a branched upload store (see
 * {@link com.melnevo.index.external.ExternalUploadIndexBase}) to a commit tree, so that the uploads
 * are analyzed like the commits of a repository. The revision of an upload commit is its
 * timestamp, on its branch. A commit whose parent is neither in the tree nor in the store cannot
 * be added; it is reported as skipped.
 */
public abstract class ExternalUploadChangeRetrieverBase extends SolmeRioProcessorBase {

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		try {
			CommitTree tree = getCommitTreeIndex().loadTree();
			List<CommitTreeRevision> changedRevisions = new ArrayList<>();
			for (BranchCommitInfo commit : loadCommitsOrderedByTime()) {
				CommitTreeRevision revision = toRevision(commit.getCommitName());
				if (tree.nodeExists(revision)) {
					continue;
				}
				CommitDescriptor commitDescriptor = new CommitDescriptor(revision.getBranchName(), commit.getTimestamp());
				List<CommitDescriptor> parents = new ArrayList<>();
				if (commit.getParentCommitName() != null) {
					CommitTreeRevision parentRevision = toRevision(commit.getParentCommitName());
					if (!tree.nodeExists(parentRevision)) {
						reportSkippedNode(new CommitTreeNode(revision, commit.getTimestamp()));
						continue;
					}
					parents.add(new CommitDescriptor(parentRevision.getBranchName(),
							Long.parseLong(parentRevision.getRevision())));
				}
				addNode(tree, new ParentedCommitDescriptor(commitDescriptor, parents), changedRevisions);
			}

			for (CommitTreeRevision revision : changedRevisions) {
				ICommitTreeNode node = tree.getNodeByRevision(revision);
				if (node instanceof CommitTreeNode) {
					processCommitTreeNode((CommitTreeNode) node);
				}
			}
			getCommitTreeIndex().storeTree(tree);
			getLogger().info("Retrieved " + changedRevisions.size() + " new commits from " + getRepositoryIdentifier());
			return true;
		} catch (StorageException e) {
			throw new SolmeRioException("Retrieving the uploads of " + getRepositoryIdentifier() + " failed: "
					+ e.getMessage(), e);
		}
	}

	/** Returns the commits of the upload store, oldest first (so parents come before their children). */
	private List<BranchCommitInfo> loadCommitsOrderedByTime() throws StorageException {
		IStore uploadStore = getUploadStore();
		List<BranchCommitInfo> commits = new ArrayList<>();
		for (byte[] commitKey : BranchedStoreUtils.getCommitKeys(uploadStore)) {
			BranchCommitInfo commit = BranchedStoreUtils
					.readCommit(BranchedStoreUtils.extractCommitNameFromCommitKey(commitKey), uploadStore);
			if (commit != null) {
				commits.add(commit);
			}
		}
		commits.sort(Comparator.comparingLong(BranchCommitInfo::getTimestamp));
		return commits;
	}

	/** Returns the commit tree revision of the commit of the upload store. */
	private static CommitTreeRevision toRevision(byte[] commitName) {
		var branchAndTimestamp = BranchedStoreUtils.parseCommitName(commitName);
		return new CommitTreeRevision(String.valueOf(branchAndTimestamp.getSecond()), branchAndTimestamp.getFirst());
	}

	/**
	 * Adds the node of the commit (whose parents are in the tree) and records its revision as
	 * changed. Inconsistencies are logged.
	 */
	protected void addNode(ICommitTree commitTree, ParentedCommitDescriptor parentedCommit,
			List<CommitTreeRevision> changedRevisions) throws StorageException {
		CommitTreeRevision revision = new CommitTreeRevision(String.valueOf(parentedCommit.getTimestamp()),
				parentedCommit.getBranchName());
		List<CommitTreeRevision> parentRevisions = new ArrayList<>();
		for (CommitDescriptor parent : parentedCommit.getParentCommits()) {
			parentRevisions.add(new CommitTreeRevision(String.valueOf(parent.getTimestamp()), parent.getBranchName()));
		}
		commitTree.addNode(revision, parentedCommit.getTimestamp(), parentRevisions, getLogger()::warn);
		changedRevisions.add(revision);
	}

	/** Processes a node that was added to the commit tree. */
	protected abstract void processCommitTreeNode(CommitTreeNode node);

	/** Reports a commit of the upload store that could not be added to the commit tree. */
	protected abstract void reportSkippedNode(CommitTreeNode node);

	/** Returns the index of the commit tree the uploads are added to. */
	protected abstract CommitTreeIndex getCommitTreeIndex();

	/** Returns the raw branched store holding the uploads. */
	protected abstract IStore getUploadStore();

	/** Returns the name of the upload source, used in messages. */
	protected abstract String getRepositoryIdentifier();
}
