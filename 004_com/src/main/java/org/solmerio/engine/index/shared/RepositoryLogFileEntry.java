package org.solmerio.engine.index.shared;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Defines log entries on a file level. Each instance stores a conclusive
 * information about a change to a single file. This can be the file at a single
 * revision (if the VCS supports revisions, e.g. subversion) or at a certain
 * point in time (e.g. Mercurial changesets).
 * 
 * The semantics of the members are generally expected to be similar to those of
 * {@link RepositoryLogEntry}.
 */
@ExportToJavaScript
public class RepositoryLogFileEntry extends CommitAssociatedObjectBase {

	/**
	 * Version of this class. Update this when the members below change and make
	 * sure to add proper deserialization of the old format!
	 */
	private static final long serialVersionUID = 1;

	/** Uniform path of the entry. */
	private final String uniformPath;

	/** Indicates whether the file has been deleted. */
	private final boolean deleted;

	/**
	 * Creates a {@link RepositoryLogFileEntry} instance for the specified
	 * commit.
	 */
	public RepositoryLogFileEntry(CommitDescriptor commit, String uniformPath, boolean deleted) {
		// The base class keeps the commit. getTimestamp() in toString is read from there.
		super(commit);
		this.uniformPath = uniformPath;
		// True marks a removal of the file at this commit, false an addition or change.
		this.deleted = deleted;
	}

	/** Returns the uniform path of the entry. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns true if the file has been deleted. */
	public boolean isDeleted() {
		return deleted;
	}

	@Override
	public String toString() {
		// Only the timestamp and path are printed; the deleted flag does not appear.
		return getTimestamp() + " " + uniformPath;
	}

}
