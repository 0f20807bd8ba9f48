package org.solmerio.engine.index.run.scheduling;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Stores the commits found by repository triggers in the commit descriptor index of a project.
 * Commits of a branch that follow another commit within the merge window are analyzed together
 * with it by the scheduler (see {@link #isInMergeWindow(long)}).
 */
public class CommitDescriptorMerger {

	/** The length of the merge window in milliseconds. */
	public static final long MERGE_WINDOW_MILLIS = 1000;

	/** The project. */
	private final String project;

	/** The index the commits are stored in. */
	private final CommitDescriptorIndex commitDescriptorIndex;

	/** The scheduling helper of the project. */
	private final SchedulingHelper schedulingHelper;

	/** Constructor. */
	public CommitDescriptorMerger(String project, CommitDescriptorIndex commitDescriptorIndex,
			SchedulingHelper schedulingHelper) {
		this.project = project;
		this.commitDescriptorIndex = commitDescriptorIndex;
		this.schedulingHelper = schedulingHelper;
	}

	/** Returns whether a commit the given number of milliseconds after another lies in its merge window. */
	public static boolean isInMergeWindow(long timestampOffset) {
		return timestampOffset >= 0 && timestampOffset < MERGE_WINDOW_MILLIS;
	}

	/** Stores the commit with its parents, unless the same commit is stored already. */
	public void storeCommit(ParentedCommitDescriptor commit) throws StorageException {
		ParentedCommitDescriptor existing = commitDescriptorIndex.getCommit(commit);
		if (existing != null && existing.getParentCommits().equals(commit.getParentCommits())) {
			return;
		}
		commitDescriptorIndex.addCommit(new ParentedCommitDescriptor(commit, commit.getParentCommits()));
	}
}
