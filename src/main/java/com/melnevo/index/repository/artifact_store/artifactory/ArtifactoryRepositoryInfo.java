package com.melnevo.index.repository.artifact_store.artifactory;

/**
 * The settings of an Artifactory repository that a scan of it needs: the
 * repository name, the pattern that extracts branch names from item paths, the
 * interval between full scans and the index that records the scan times.
 */
public class ArtifactoryRepositoryInfo {

	/** The index recording the times of the last scans of the repository. */
	public final ArtifactoryArchiveIndex artifactoryArchiveIndex;

	/** The name (key) of the Artifactory repository. */
	private final String repositoryName;

	/**
	 * The pattern whose first capture group extracts the branch name from an
	 * item's full path; empty if the top-level folder names are the branches.
	 */
	private final String branchExtractionPattern;

	/**
	 * The interval in milliseconds after which a full scan is done instead of
	 * an incremental one; negative to never do periodic full scans.
	 */
	private final long fullScanInterval;

	/** Constructor. */
	public ArtifactoryRepositoryInfo(String repositoryName, String branchExtractionPattern, long fullScanInterval,
			ArtifactoryArchiveIndex artifactoryArchiveIndex) {
		this.repositoryName = repositoryName;
		this.branchExtractionPattern = branchExtractionPattern;
		this.fullScanInterval = fullScanInterval;
		this.artifactoryArchiveIndex = artifactoryArchiveIndex;
	}

	/** Returns the name (key) of the Artifactory repository. */
	public String getRepositoryOrBucketName() {
		return repositoryName;
	}

	/** Returns the branch extraction pattern; empty if the top-level folder names are the branches. */
	public String getBranchExtractionPattern() {
		return branchExtractionPattern;
	}

	/** Returns the interval in milliseconds between full scans; negative for none. */
	public long getFullScanInterval() {
		return fullScanInterval;
	}
}
