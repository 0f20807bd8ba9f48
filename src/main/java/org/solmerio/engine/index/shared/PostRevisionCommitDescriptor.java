package org.solmerio.engine.index.shared;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Unbranched commit descriptor returned by a synchronizer of external data (e.g. merge requests). It carries the
 * commits for which the post-revision triggers are to be run again, and it makes the scheduler schedule the external
 * data triggers (see {@link RichCommitDescriptor#isScheduleExternalDataTriggers(CommitDescriptor)}). Its timestamp
 * is the time of its creation.
 */
public class PostRevisionCommitDescriptor extends CommitDescriptor {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** The commits for which the post-revision triggers are to be rescheduled. */
	private final List<CommitDescriptor> postRevisionCommits;

	/** Creates a descriptor for the given commits. */
	public PostRevisionCommitDescriptor(List<? extends CommitDescriptor> postRevisionCommits) {
		super(null, System.currentTimeMillis());
		this.postRevisionCommits = new ArrayList<>(postRevisionCommits);
	}

	/** Returns the commits for which the post-revision triggers are to be rescheduled. */
	public UnmodifiableList<CommitDescriptor> getPostRevisionCommits() {
		return CollectionUtils.asUnmodifiable(postRevisionCommits);
	}
}
