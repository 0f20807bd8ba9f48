package org.solmerio.engine.index.repository;

import org.solmerio.engine.index.shared.CommitDescriptor;

/** The first and the last of a set of commits (e.g. of the commits referencing an issue). */
public class FirstLastCommit {

	/** The first commit. */
	private final CommitDescriptor firstCommit;

	/** The last commit. */
	private final CommitDescriptor lastCommit;

	/** Constructor. */
	public FirstLastCommit(CommitDescriptor firstCommit, CommitDescriptor lastCommit) {
		this.firstCommit = firstCommit;
		this.lastCommit = lastCommit;
	}

	/** Returns the first commit. */
	public CommitDescriptor getFirstCommit() {
		return firstCommit;
	}

	/** Returns the last commit. */
	public CommitDescriptor getLastCommit() {
		return lastCommit;
	}
}
