package com.melnevo.index.merge_request;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * Reads the merge requests of one repository from a code collaboration platform, in the platform's own form and
 * converted to {@link MergeRequest}s.
 *
 * @param <PlatformSpecificMergeRequest> the platform's form of a merge request
 */
public interface MergeRequestProvider<PlatformSpecificMergeRequest> {

	/** Returns the name of the repository. */
	String getRepositoryName();

	/** Returns the merge requests that the platform lists for the repository. */
	List<MergeRequest> getMergeRequests() throws StorageException, ServiceCallException;

	/** Returns the merge request with the given id in the platform's form, or <code>null</code> if it doesn't exist. */
	PlatformSpecificMergeRequest getPlatformMergeRequest(long id) throws StorageException, ServiceCallException;

	/** Returns whether Melnevo handles the given merge request. */
	boolean isMergeRequestSupported(PlatformSpecificMergeRequest platformMergeRequest);

	/** Converts the given platform merge request. */
	MergeRequest convertToMergeRequest(PlatformSpecificMergeRequest platformMergeRequest)
			throws StorageException, ServiceCallException;

	/**
	 * Returns the merge request with the given id, or <code>null</code> if it doesn't exist or is not supported.
	 */
	default MergeRequest getMergeRequest(long id) throws StorageException, ServiceCallException {
		PlatformSpecificMergeRequest platformMergeRequest = getPlatformMergeRequest(id);
		if (platformMergeRequest == null || !isMergeRequestSupported(platformMergeRequest)) {
			return null;
		}
		return convertToMergeRequest(platformMergeRequest);
	}

	/** The source branch of a merge request and the commit its head pointed to. */
	class SourceBranchAndCommit {

		/** The name of the source branch. */
		public final String sourceBranchName;

		/** The hash of the source branch's head commit. */
		public final String sourceCommitHash;

		/** Constructor. */
		public SourceBranchAndCommit(String sourceBranchName, String sourceCommitHash) {
			this.sourceBranchName = sourceBranchName;
			this.sourceCommitHash = sourceCommitHash;
		}
	}
}
