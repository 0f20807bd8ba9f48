package com.melnevo.index.commit_alert;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * The alerts raised for a commit.
 */
public class CommitAlerts extends CommitAssociatedObjectBase {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The alerts. */
	private final List<CommitAlert> commitAlerts;

	/** Constructor. */
	public CommitAlerts(CommitDescriptor commit, List<CommitAlert> commitAlerts) {
		super(commit);
		this.commitAlerts = new ArrayList<>(commitAlerts);
	}

	/** Returns the alerts. */
	public List<CommitAlert> getCommitAlerts() {
		return commitAlerts;
	}

	/** Returns the number of alerts. */
	public int getAlertCount() {
		return commitAlerts.size();
	}
}
