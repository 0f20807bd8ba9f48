package com.melnevo.index.gitbridge.abap;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.abap.UniqueAbapElementName;

/**
 * ABAP elements changed together, which the ABAP Git importer commits as one
 * Git commit: the elements share the author and commit message (the
 * {@link CommitInfo}), and the commit time is the time of the latest change in
 * the cluster. Clusters are ordered by commit time.
 */
public class CommitCluster implements Comparable<CommitCluster> {

	/** The author and message of the commit. */
	private final CommitInfo commitInfo;

	/** The elements of the cluster, in the order they were added. */
	private final Set<UniqueAbapElementName> elements = new LinkedHashSet<>();

	/** The time of the latest change in the cluster. */
	private Instant commitTime;

	/** Constructor for a cluster holding the given element changed at the given time. */
	public CommitCluster(CommitInfo commitInfo, UniqueAbapElementName element, Instant changeTime) {
		this.commitInfo = commitInfo;
		this.commitTime = changeTime;
		elements.add(element);
	}

	/** Adds the given element changed at the given time; the commit time becomes the latest change time. */
	public void addElement(UniqueAbapElementName element, Instant changeTime) {
		elements.add(element);
		if (changeTime.isAfter(commitTime)) {
			commitTime = changeTime;
		}
	}

	/** Returns the author and message of the commit. */
	public CommitInfo getCommitInfo() {
		return commitInfo;
	}

	/** Returns the elements of the cluster. */
	public Set<UniqueAbapElementName> getElements() {
		return Collections.unmodifiableSet(elements);
	}

	/** Returns the time of the latest change in the cluster. */
	public Instant getCommitTime() {
		return commitTime;
	}

	/** Orders by commit time, then by author, then by message. */
	@Override
	public int compareTo(CommitCluster other) {
		int result = commitTime.compareTo(other.commitTime);
		if (result != 0) {
			return result;
		}
		result = commitInfo.getUserName().compareTo(other.commitInfo.getUserName());
		if (result != 0) {
			return result;
		}
		return commitInfo.getCommitMessage().compareTo(other.commitInfo.getCommitMessage());
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return commitTime + " " + commitInfo + " " + elements;
	}

	/** The author and message of a commit. */
	public static class CommitInfo {

		/** The name of the user who changed the elements. */
		private final String userName;

		/** The commit message. */
		private final String commitMessage;

		/** Constructor. */
		public CommitInfo(String userName, String commitMessage) {
			this.userName = Objects.requireNonNull(userName);
			this.commitMessage = Objects.requireNonNull(commitMessage);
		}

		/** Returns the name of the user who changed the elements. */
		public String getUserName() {
			return userName;
		}

		/** Returns the commit message. */
		public String getCommitMessage() {
			return commitMessage;
		}

		/** {@inheritDoc} */
		@Override
		public boolean equals(Object other) {
			return other instanceof CommitInfo && userName.equals(((CommitInfo) other).userName)
					&& commitMessage.equals(((CommitInfo) other).commitMessage);
		}

		/** {@inheritDoc} */
		@Override
		public int hashCode() {
			return Objects.hash(userName, commitMessage);
		}

		/** {@inheritDoc} */
		@Override
		public String toString() {
			return userName + ": " + commitMessage;
		}
	}
}
