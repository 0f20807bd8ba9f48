package org.solmerio.engine.index.repository;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;

/**
 * The changes of one commit of a repository: the revision, commit, author and message, and the type of change per
 * changed path. Only changes of paths included by the pattern support are recorded.
 */
public class RepositoryChangeSet implements Serializable {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** The revision. */
	private final String revision;

	/** The commit. */
	private final CommitDescriptor commit;

	/** The author. */
	private final String author;

	/** The commit message. */
	private final String message;

	/** Decides which paths are recorded; {@code null} records all paths. Not stored with the change set. */
	private final transient IncludeExcludeAntPatternSupport patternSupport;

	/** The time from which on commits are analyzed; changes of earlier commits are only read as initial state. */
	private final long startTimestamp;

	/** The type of change per changed path, in the order of recording. */
	private final Map<String, ERepositoryChangeType> changes = new LinkedHashMap<>();

	/** The origins of changed paths that were moved or copied. */
	private final Map<String, Origin> origins = new LinkedHashMap<>();

	/** Creates an empty change set for a commit given by branch and timestamp. */
	public RepositoryChangeSet(String revision, String branchName, long timestamp, String author, String message,
			IncludeExcludeAntPatternSupport patternSupport, long startTimestamp) {
		this(revision, new CommitDescriptor(branchName, timestamp), author, message, patternSupport, startTimestamp);
	}

	/** Creates an empty change set. */
	public RepositoryChangeSet(String revision, CommitDescriptor commit, String author, String message,
			IncludeExcludeAntPatternSupport patternSupport, long startTimestamp) {
		this.revision = revision;
		this.commit = commit;
		this.author = author;
		this.message = message;
		this.patternSupport = patternSupport;
		this.startTimestamp = startTimestamp;
	}

	/** Records a change of the path, if the path is included; a later change of the same path replaces it. */
	public void addChange(String path, ERepositoryChangeType changeType) {
		if (patternSupport == null || patternSupport.isIncluded(path)) {
			changes.put(path, changeType);
		}
	}

	/**
	 * Records a change of the path (if included) together with its origin (the path and commit it was moved or copied
	 * from, {@code null} if none).
	 */
	public void addChange(String path, ERepositoryChangeType changeType, String originPath,
			CommitDescriptor originCommit) {
		addChange(path, changeType);
		if (changes.containsKey(path) && originPath != null) {
			origins.put(path, new Origin(originPath, originCommit));
		}
	}

	/** Returns the recorded change of the path, or {@code null} if none is recorded. */
	public ERepositoryChangeType getChangeInfo(String path) {
		return changes.get(path);
	}

	/** Returns the origin of the changed path, or {@code null} if it has none. */
	public Origin getOrigin(String path) {
		return origins.get(path);
	}

	/** Returns whether no change is recorded. */
	public boolean isEmpty() {
		return changes.isEmpty();
	}

	/** Returns the recorded changes by path. */
	public UnmodifiableMap<String, ERepositoryChangeType> getChanges() {
		return CollectionUtils.asUnmodifiable(changes);
	}

	/** Returns the revision. */
	public String getRevision() {
		return revision;
	}

	/** Returns the commit. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Returns the author. */
	public String getAuthor() {
		return author;
	}

	/** Returns the commit message. */
	public String getMessage() {
		return message;
	}

	/** Returns the time from which on commits are analyzed. */
	public long getStartTimestamp() {
		return startTimestamp;
	}

	/** The path and commit a changed file was moved or copied from. */
	public static class Origin implements Serializable {

		/** Version of this class for serialization. */
		private static final long serialVersionUID = 1;

		/** The path of the origin. */
		private final String path;

		/** The commit of the origin, may be {@code null}. */
		private final CommitDescriptor commit;

		/** Creates the origin. */
		public Origin(String path, CommitDescriptor commit) {
			this.path = path;
			this.commit = commit;
		}

		/** Returns the path of the origin. */
		public String getPath() {
			return path;
		}

		/** Returns the commit of the origin, may be {@code null}. */
		public CommitDescriptor getCommit() {
			return commit;
		}
	}
}
