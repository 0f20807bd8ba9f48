package com.melnevo.index.merge_request;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Objects;

import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * A merge request for a specific branch within a given repository. Note that multiple merge requests with the same id
 * may exist for different repositories.
 */
@ExportToTypeScript
public class MergeRequest implements Serializable {

	/**
	 * Serialization version; change it only when the serialized form is meant to become
	 * incompatible.
	 */
	private static final long serialVersionUID = 1L;

	/** The unique identifier of the MR for the given repository. */
    @JsonProperty("identifier")
	public final MergeRequestIdentifier identifier;

	/**
	 * The current status of the merge request. Used to decide whether the merge request should be removed from the
	 * index.
	 */
	@JsonProperty("status")
	public final EMergeRequestStatus status;

	/** The title of the merge request. */
    @JsonProperty("title")
	public final String title;

	/** The branch from which the changes stem. */
    @JsonProperty("sourceBranch")
	public final String sourceBranch;

	/**
	 * The commit hash of the source branch HEAD as known. This might differ from the current HEAD of the given source
	 * branch name within the repository, as it represents the last known commit hash the source branch pointed to.
	 */
	@JsonProperty("sourceHead")
	public final String sourceHead;

	/** The branch to which the changes should be merged. */
    @JsonProperty("targetBranch")
	public final String targetBranch;

	/** Link to the MR on the code collaboration platform. */
	@JsonProperty("url")
	public final String url;

	/**
	 * Only these statuses stay in the index. Any other status, including one added to the enum
	 * later, makes shouldBeRemovedFromIndex return true.
	 */
	private static final EnumSet<EMergeRequestStatus> STATES_STORED_IN_MERGE_REQUEST_INDEX = EnumSet.of(
			EMergeRequestStatus.OPEN,
			EMergeRequestStatus.MERGED
	);

	public MergeRequest(
			MergeRequestIdentifier identifier,
			EMergeRequestStatus status,
			String title,
			MergeRequestProvider.SourceBranchAndCommit sourceBranchAndCommit,
			String targetBranch,
			String url
	) {
		this.identifier = identifier;
		this.status = status;
		this.title = title;

		this.sourceBranch = sourceBranchAndCommit.sourceBranchName;
		this.sourceHead = sourceBranchAndCommit.sourceCommitHash;

		this.targetBranch = targetBranch;
		this.url = url;
	}

	/**
	 * Copies every field from the given merge request and replaces only the status.
	 */
	@VisibleForTesting
	MergeRequest(MergeRequest mergeRequest, EMergeRequestStatus status) {
		this.identifier = mergeRequest.identifier;

		this.title = mergeRequest.title;
		this.sourceBranch = mergeRequest.sourceBranch;
		this.sourceHead = mergeRequest.sourceHead;
		this.targetBranch = mergeRequest.targetBranch;
		this.url = mergeRequest.url;

		this.status = status;
	}

	public long getId() {
		return identifier.id;
	}

	public String getTitle() {
		return title;
	}

	public String getSourceBranch() {
		return sourceBranch;
	}

	public String getTargetBranch() {
		return targetBranch;
	}

	public String getRepositoryName() {
		return identifier.repositoryName;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public String toString() {
		return identifier.toString();
	}

	/**
	 * Merge requests that are neither open nor merged are removed from the index; open and merged merge requests are
	 * retained.
	 */
	public boolean shouldBeRemovedFromIndex() {
		// EnumSet.contains returns false for null, so a merge request with a null status counts as
		// removable.
		return !STATES_STORED_IN_MERGE_REQUEST_INDEX.contains(status);
	}

	/**
	 * @return a comparator to compare MergeRequests by the property name given or <code>null</code>, if the property
	 * name is not known by this implementation.
	 */
	@Nullable
	public static Comparator<MergeRequest> getComparatorForField(String sortBy) {
		// sortBy must not be null, because a switch on a null string throws a
		// NullPointerException.
		switch (sortBy) {
			case "title":
				return Comparator.comparing(MergeRequest::getTitle);
			case "id":
				return Comparator.comparing(MergeRequest::getId);
			case "sourceBranch":
				return Comparator.comparing(MergeRequest::getSourceBranch);
			case "targetBranch":
				return Comparator.comparing(MergeRequest::getTargetBranch);
			case "url":
				return Comparator.comparing(MergeRequest::getUrl);
			default:
				return null;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		MergeRequest that = (MergeRequest) o;
		// Title, status and url are left out, so two snapshots that differ only in status or title
		// are equal. The synchronizer's removeAll relies on this.
		return identifier.equals(that.identifier) && sourceBranch.equals(that.sourceBranch) && sourceHead.equals(that.sourceHead) && targetBranch.equals(that.targetBranch);
	}

	@Override
	public int hashCode() {
		// Must hash exactly the fields compared in equals.
		return Objects.hash(identifier, sourceBranch, sourceHead, targetBranch);
	}
}
