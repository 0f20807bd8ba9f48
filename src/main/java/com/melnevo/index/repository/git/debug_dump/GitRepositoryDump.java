package com.melnevo.index.repository.git.debug_dump;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevCommit;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Snapshot of a Git repository's branch references and commits, serialized
 * to JSON as part of the Git debug dump.
 */
public class GitRepositoryDump {

	/** The object id each branch reference points to, by reference name. */
	@JsonProperty("refs")
	private final Map<String, String> refs = new TreeMap<>();

	/** The commits of the repository. */
	@JsonProperty("commits")
	private final List<CommitDump> commits = new ArrayList<>();

	/** Constructor. */
	public GitRepositoryDump(List<Ref> refs, List<RevCommit> commits) {
		for (Ref ref : refs) {
			ObjectId objectId = ref.getObjectId();
			this.refs.put(ref.getName(), objectId == null ? null : objectId.getName());
		}
		for (RevCommit commit : commits) {
			this.commits.add(new CommitDump(commit));
		}
	}

	/** The dumped data of a single commit. */
	public static class CommitDump {

		/** The commit hash. */
		@JsonProperty("name")
		private final String name;

		/** The hashes of the parent commits. */
		@JsonProperty("parents")
		private final List<String> parents = new ArrayList<>();

		/** The commit time in seconds since the epoch. */
		@JsonProperty("commitTime")
		private final int commitTime;

		/** The first line of the commit message. */
		@JsonProperty("shortMessage")
		private final String shortMessage;

		/** Constructor. */
		public CommitDump(RevCommit commit) {
			this.name = commit.getName();
			for (RevCommit parent : commit.getParents()) {
				parents.add(parent.getName());
			}
			this.commitTime = commit.getCommitTime();
			this.shortMessage = commit.getShortMessage();
		}
	}
}
