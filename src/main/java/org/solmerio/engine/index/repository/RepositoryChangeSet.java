package org.solmerio.engine.index.repository;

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
public class RepositoryChangeSet {

	/** The revision. */
	private final String revision;

	/** The commit. */
	private final CommitDescriptor commit;

	/** The author. */
	private final String author;

	/** The commit message. */
	private final String message;

	/** Decides which paths are recorded; {@code null} records all paths. */
	private final IncludeExcludeAntPatternSupport patternSupport;

	/** The time from which on commits are analyzed; changes of earlier commits are only read as initial state. */
	private final long startTimestamp;

	/** The type of change per changed path, in the order of recording. */
	private final Map<String, ERepositoryChangeType> changes = new LinkedHashMap<>();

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

	/** Returns whether no change is recorded. */
	public boolean isEmpty() {
		return changes.isEmpty();
	}

	/** Returns the recorded changes by path. */
	public UnmodifiableMap<String, ERepositoryChangeType> getChanges() {
		return CollectionUtils.asUnmodifiable(changes);
	}

	/** Returns the number of recorded changes of the given type. */
	public int countChanges(ERepositoryChangeType changeType) {
		int count = 0;
		for (ERepositoryChangeType type : changes.values()) {
			if (type == changeType) {
				count++;
			}
		}
		return count;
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

	/** Returns whether the commit is before the start of the analysis. */
	public boolean isBeforeStart() {
		return commit.getTimestamp() < startTimestamp;
	}
}
