package com.melnevo.index.configuration.service;

import java.util.List;

import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.shared.ProjectInfo;

/**
 * A complete analysis profile together with the (visible) projects that use it.
 */
public class AnalysisProfileWithProjects extends AnalysisProfileWithProjectsBase {

	/** The analysis profile. */
	private final AnalysisProfile profile;

	/**
	 * Constructor.
	 *
	 * @param profile                             the analysis profile
	 * @param referencedProjects                  the visible projects using the
	 *                                            profile; the list is kept, not copied
	 * @param projectsMissingBecauseOfPermissions whether further projects use the
	 *                                            profile that the user may not see
	 */
	public AnalysisProfileWithProjects(AnalysisProfile profile, List<ProjectInfo> referencedProjects,
			boolean projectsMissingBecauseOfPermissions) {
		super(referencedProjects, projectsMissingBecauseOfPermissions);
		this.profile = profile;
	}

	/** Returns the analysis profile. */
	public AnalysisProfile getProfile() {
		return profile;
	}
}
