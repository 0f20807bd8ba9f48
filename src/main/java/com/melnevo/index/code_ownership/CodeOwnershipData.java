package com.melnevo.index.code_ownership;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The authors that changed a file: for each author the time of the author's last change, separately for regular
 * commits and for merge commits.
 */
public class CodeOwnershipData implements Serializable {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The time of the last change by regular commit, by author. */
	private final Map<String, Long> committers = new HashMap<>();

	/** The time of the last change by merge commit, by author. */
	private final Map<String, Long> mergers = new HashMap<>();

	/** Returns the ownership data of a single change by the given author at the given time. */
	public static CodeOwnershipData fromAuthor(String author, long timestamp, boolean isMergeCommit) {
		CodeOwnershipData data = new CodeOwnershipData();
		if (isMergeCommit) {
			data.mergers.put(author, timestamp);
		} else {
			data.committers.put(author, timestamp);
		}
		return data;
	}

	/** Returns the union of the given ownership data, keeping the latest change time of each author. */
	public static CodeOwnershipData merge(CodeOwnershipData first, CodeOwnershipData second) {
		CodeOwnershipData result = new CodeOwnershipData();
		for (CodeOwnershipData data : new CodeOwnershipData[] { first, second }) {
			data.committers.forEach((author, timestamp) -> result.committers.merge(author, timestamp, Math::max));
			data.mergers.forEach((author, timestamp) -> result.mergers.merge(author, timestamp, Math::max));
		}
		return result;
	}

	/** Returns the authors that changed the file by regular commits. The set may be changed by the caller. */
	public Set<String> getCommitters() {
		return new HashSet<>(committers.keySet());
	}

	/** Returns the authors that changed the file by regular or merge commits. The set may be changed by the caller. */
	public Set<String> getCommittersAndMergers() {
		Set<String> result = new HashSet<>(committers.keySet());
		result.addAll(mergers.keySet());
		return result;
	}
}
