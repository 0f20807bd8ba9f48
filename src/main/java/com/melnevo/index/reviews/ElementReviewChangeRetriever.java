package com.melnevo.index.reviews;

import java.util.Collections;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Adds the review events staged in the {@link ElementReviewUploadIndex} to the commit tree, each as a commit on its
 * branch. Events that are already in the tree are left alone.
 */
@ASolmeRioProcessor(description = "Loads the uploaded element reviews from the element review upload index.")
public class ElementReviewChangeRetriever extends SolmeRioProcessorBase {

	/** The raw branched store of the {@link ElementReviewUploadIndex}. */
	@ASolmeRioFieldParameter(parameter = ElementReviewUploadIndex.INDEX_NAME, attribute = "raw-store")
	public IStore uploadStore;

	/** The commit tree the review commits are added to. */
	@ASolmeRioFieldParameter(parameter = "commit-tree", attribute = "rw-index")
	public CommitTreeIndex commitTreeIndex;

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		try {
			CommitTree tree = commitTreeIndex.loadTree();
			int addedCount = 0;
			for (ElementReviewCommit review : ElementReviewUploadIndex.<ElementReviewCommit> loadCommitInfos(uploadStore)) {
				CommitDescriptor commit = review.getCommit();
				CommitTreeRevision revision = new CommitTreeRevision(String.valueOf(commit.getTimestamp()),
						commit.getBranchName());
				if (!tree.nodeExists(revision)) {
					tree.addNode(revision, commit.getTimestamp(), Collections.emptyList(), getLogger()::warn, null);
					addedCount++;
				}
			}
			commitTreeIndex.storeTree(tree);
			getLogger().info("Retrieved " + addedCount + " new element reviews");
			return true;
		} catch (StorageException e) {
			throw new SolmeRioException("Retrieving the element reviews failed: " + e.getMessage(), e);
		}
	}
}
