package org.solmerio.engine.index.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RichCommitDescriptor;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * The output commit of a job that requests a rollback: for each affected branch, the commit up to
 * which (inclusive) the analysis results are kept. The commit itself is the earliest of these.
 */
public class RollbackRequestedCommitDescriptor extends RichCommitDescriptor {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Why the rollback is requested. */
	private final String rollbackReason;

	/** Constructor. The list of commits must not be empty. */
	public RollbackRequestedCommitDescriptor(List<CommitDescriptor> rollbackCommits, String rollbackReason) {
		super(Collections.min(rollbackCommits, CommitDescriptor.BY_TIMESTAMP_COMPARATOR), Collections.emptyList(),
				new ArrayList<>(rollbackCommits), Collections.emptyList());
		this.rollbackReason = rollbackReason;
	}

	/** Returns the commits up to which (inclusive) the results of each branch are kept. */
	public UnmodifiableList<CommitDescriptor> getRollbackCommits() {
		return getSchedulingHints();
	}

	/** Returns why the rollback is requested. */
	public String getRollbackReason() {
		return rollbackReason;
	}
}
