package org.solmerio.engine.index.repository;

import java.io.Serializable;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;

/** One changed file of a commit: its path, the revision it was changed in, the kind of change and the commit. */
public class RepositoryChangeEntry implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The path of the changed file. */
	private final String path;

	/** The revision in which the file was changed. */
	private final String revision;

	/** The kind of change. */
	private final ERepositoryChangeType changeType;

	/** The commit the change belongs to. */
	private final CommitDescriptor commit;

	/** Constructor. */
	public RepositoryChangeEntry(String path, String revision, ERepositoryChangeType changeType,
			CommitDescriptor commit) {
		this.path = path;
		this.revision = revision;
		this.changeType = changeType;
		this.commit = commit;
	}

	/** Returns the path of the changed file. */
	public String getPath() {
		return path;
	}

	/** Returns the revision in which the file was changed. */
	public String getRevision() {
		return revision;
	}

	/** Returns the kind of change. */
	public ERepositoryChangeType getChangeType() {
		return changeType;
	}

	/** Returns the commit the change belongs to. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return changeType + " " + path + "@" + revision + " (" + commit + ")";
	}
}
