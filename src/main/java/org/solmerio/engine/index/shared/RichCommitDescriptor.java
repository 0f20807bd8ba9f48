package org.solmerio.engine.index.shared;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Parented commit descriptor returned by a trigger that additionally carries scheduling hints (commits for which the
 * trigger should be scheduled again) and scheduling pre-announcements (commits that will be produced later, so that
 * the scheduler waits for them).
 */
public class RichCommitDescriptor extends ParentedCommitDescriptor {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** Commits for which the trigger is to be scheduled. */
	private final List<CommitDescriptor> schedulingHints;

	/** Commits that are announced to come later. */
	private final List<CommitDescriptor> schedulingPreAnnouncements;

	/** Creates a rich commit descriptor. */
	public RichCommitDescriptor(CommitDescriptor commitDescriptor, List<? extends CommitDescriptor> parentCommits,
			List<? extends CommitDescriptor> schedulingHints,
			List<? extends CommitDescriptor> schedulingPreAnnouncements) {
		super(commitDescriptor, parentCommits);
		this.schedulingHints = new ArrayList<>(schedulingHints);
		this.schedulingPreAnnouncements = new ArrayList<>(schedulingPreAnnouncements);
	}

	/** Returns the scheduling hints. */
	public UnmodifiableList<CommitDescriptor> getSchedulingHints() {
		return CollectionUtils.asUnmodifiable(schedulingHints);
	}

	/** Returns the scheduling pre-announcements. */
	public UnmodifiableList<CommitDescriptor> getSchedulingPreAnnouncements() {
		return CollectionUtils.asUnmodifiable(schedulingPreAnnouncements);
	}

	/**
	 * Returns whether the given commit only carries hints, i.e. it is a rich commit that is itself one of its
	 * scheduling hints. Such a commit is not stored; it is processed when the job for the hint runs.
	 */
	public static boolean isOnlyHints(CommitDescriptor commit) {
		if (!(commit instanceof RichCommitDescriptor)) {
			return false;
		}
		return ((RichCommitDescriptor) commit).schedulingHints.contains(commit);
	}

	/**
	 * Returns whether the external data triggers are to be scheduled after the trigger that returned the given commit,
	 * which is the case for a {@link PostRevisionCommitDescriptor}.
	 */
	public static boolean isScheduleExternalDataTriggers(CommitDescriptor commit) {
		return commit instanceof PostRevisionCommitDescriptor;
	}
}
