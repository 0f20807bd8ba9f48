package com.melnevo.index.precommit;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.index.external.ExternalUploadIndexBase;

/**
 * Adds the precommit uploads staged in the {@link PreCommitUploadStagingIndex} to the commit tree, each as a commit on
 * the precommit branch of its user whose parent is the repository commit the uploaded changes refer to. Uploads that
 * are already in the tree are left alone. Each run hands on one upload's commit not handed on before (its node marked
 * analyzed), so that the change of the commit tree under this commit starts the {@link PreCommitContentUpdater}.
 */
@ASolmeRioProcessor(description = "Loads the precommit uploads from the precommit staging index.")
public class PreCommitUploadChangeRetriever extends SolmeRioProcessorBase {

	/** The raw branched store of the {@link PreCommitUploadStagingIndex}. */
	@ASolmeRioFieldParameter(parameter = PreCommitUploadStagingIndex.INDEX_NAME, attribute = "raw-store")
	public IStore stagingStore;

	/** The commit tree the upload commits are added to. */
	@ASolmeRioFieldParameter(parameter = "commit-tree", attribute = "rw-index")
	public CommitTreeIndex commitTreeIndex;

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		try {
			CommitTree tree = commitTreeIndex.loadTree();
			List<PreCommitUploadCommit> uploads = ExternalUploadIndexBase.loadCommitInfos(stagingStore);
			int addedCount = 0;
			Map<CommitTreeRevision, ParentedCommitDescriptor> commits = new HashMap<>();
			for (PreCommitUploadCommit upload : uploads) {
				ParentedCommitDescriptor commit = upload.getCommit();
				CommitTreeRevision revision = new CommitTreeRevision(String.valueOf(commit.getTimestamp()),
						commit.getBranchName());
				commits.put(revision, commit);
				if (tree.nodeExists(revision)) {
					continue;
				}
				CommitDescriptor parentCommit = null;
				if (!commit.getParentCommits().isEmpty()) {
					parentCommit = commit.getParentCommits().get(0);
				}
				tree.addNode(revision, commit.getTimestamp(), Collections.emptyList(), getLogger()::warn,
						parentCommit);
				addedCount++;
			}
			CommitTreeNode next = tree.getNextSchedulableNode(node -> true);
			ParentedCommitDescriptor handedOn = null;
			if (next != null) {
				next.setState(ECommitTreeNodeState.ANALYZED);
				handedOn = commits.get(next.getRevision());
			}
			commitTreeIndex.storeTree(tree);
			getLogger().info("Retrieved " + addedCount + " new precommit uploads");
			return handedOn;
		} catch (StorageException e) {
			throw new SolmeRioException("Retrieving the precommit uploads failed: " + e.getMessage(), e);
		}
	}
}
