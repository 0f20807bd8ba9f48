package org.solmerio.engine.index.core.trigger;

import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class of analysis steps that only do work for merge commits (commits with more than one
 * parent), e.g. to merge the data of the merged branches.
 */
public abstract class MergeCommitAnalysisStepBase extends AnalysisStepBase {

	/** Calls {@link #processMergeCommit()} if the scheduling commit is a merge commit. */
	@Override
	public void execute() throws StorageException {
		if (getSchedulingCommit() instanceof ParentedCommitDescriptor
				&& ((ParentedCommitDescriptor) getSchedulingCommit()).isMergeCommit()) {
			processMergeCommit();
		}
	}

	/** Does the work for a merge commit. */
	public abstract void processMergeCommit() throws StorageException;
}
