package com.melnevo.index.configuration.service;

import java.util.List;

import org.solmerio.engine.index.shared.ProjectInfo;

/**
 * Base class for the information about an analysis profile together with the
 * projects that use it. Only projects the current user may see are listed; if
 * some are hidden, {@link #areProjectsMissingBecauseOfPermissions()} is true.
 */
public abstract class AnalysisProfileWithProjectsBase {

	/** The visible projects that use the analysis profile (mutable). */
	private final List<ProjectInfo> referencedProjects;

	/** Whether projects using the profile are left out because the user may not see them. */
	private boolean projectsMissingBecauseOfPermissions;

	/**
	 * Constructor.
	 *
	 * @param referencedProjects                  the visible projects using the
	 *                                            profile; the list is kept, not copied
	 * @param projectsMissingBecauseOfPermissions whether further projects use the
	 *                                            profile that the user may not see
	 */
	protected AnalysisProfileWithProjectsBase(List<ProjectInfo> referencedProjects,
			boolean projectsMissingBecauseOfPermissions) {
		this.referencedProjects = referencedProjects;
		this.projectsMissingBecauseOfPermissions = projectsMissingBecauseOfPermissions;
	}

	/** Returns the visible projects that use the profile. The list is mutable and not a copy. */
	public List<ProjectInfo> getReferencedProjects() {
		return referencedProjects;
	}

	/** Returns whether projects using the profile are left out because the user may not see them. */
	public boolean areProjectsMissingBecauseOfPermissions() {
		return projectsMissingBecauseOfPermissions;
	}

	/** Sets whether projects using the profile are left out because the user may not see them. */
	public void setProjectsMissingBecauseOfPermissions(boolean projectsMissingBecauseOfPermissions) {
		this.projectsMissingBecauseOfPermissions = projectsMissingBecauseOfPermissions;
	}
}
