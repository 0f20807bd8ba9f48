package org.solmerio.engine.index.core.trigger;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;

/**
 * Base class for processors that need to do something for each merge commit.
 */
public abstract class MergeCommitProcessorBase extends SolmeRioProcessorBase {

	/** The commit the processor is applied to. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value")
	public CommitDescriptor commit;

	/** The delta of the repository log. */
	@ASolmeRioFieldParameter(parameter = "repository-log", attribute = "delta")
	public KeyDelta repositoryLogDelta;

	/** Abstract base method for processing merge commits. */
	protected abstract void processMergeCommit() throws SolmeRioException;

	/** {@inheritDoc} */
	@Override
	public final Void process() throws SolmeRioException {
		// Declared final so that no subclass can skip the merge check; a non-merge commit does no
		// work and still returns null.
		if (isMergeCommit()) {
			processMergeCommit();
		}
		return null;
	}

	/**
	 * determine whether the processor works on a merge commit.
	 */
	private boolean isMergeCommit() {
		// A commit without parent information, and a null commit, both fail this instanceof test
		// and count as non-merge.
		if (commit instanceof ParentedCommitDescriptor) {
			return ((ParentedCommitDescriptor) commit).isMergeCommit();
		}
		return false;
	}

}
