package org.solmerio.engine.index.shared;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * The last change of an element (file) as of some commit: the commit and type of the change and, for elements created
 * from another element (moved or copied), the path and commit of the origin.
 */
@ExportToJavaScript
public class ElementHistoryEntry extends CommitAssociatedObjectBase {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** The type of the change. */
	private final ERepositoryChangeType changeType;

	/** The path of the origin; {@code null} unless the change type is {@link ERepositoryChangeType#ORIGIN_CHANGE}. */
	private final String originPath;

	/** The commit of the origin; {@code null} unless the change type is {@link ERepositoryChangeType#ORIGIN_CHANGE}. */
	private final CommitDescriptor originCommit;

	/** Creates an entry. The origin is {@code null} for changes other than origin changes. */
	public ElementHistoryEntry(CommitDescriptor commit, ERepositoryChangeType changeType, String originPath,
			CommitDescriptor originCommit) {
		super(commit);
		this.changeType = changeType;
		this.originPath = originPath;
		this.originCommit = originCommit;
	}

	/** Copy constructor. */
	public ElementHistoryEntry(ElementHistoryEntry other) {
		this(other.getCommit(), other.changeType, other.originPath, other.originCommit);
	}

	/** Returns the type of the change. */
	public ERepositoryChangeType getChangeType() {
		return changeType;
	}

	/** Returns the path of the origin, or {@code null}. */
	public String getOriginPath() {
		return originPath;
	}

	/** Returns the commit of the origin, or {@code null}. */
	public CommitDescriptor getOriginCommit() {
		return originCommit;
	}
}
