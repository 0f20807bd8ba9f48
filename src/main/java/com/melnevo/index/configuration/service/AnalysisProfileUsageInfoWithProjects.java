package com.melnevo.index.configuration.service;

import java.util.List;

import org.solmerio.engine.index.shared.ProjectInfo;

/**
 * The name of an analysis profile together with the (visible) projects that use
 * it.
 */
public class AnalysisProfileUsageInfoWithProjects extends AnalysisProfileWithProjectsBase {

	/** The name of the analysis profile. */
	private final String analysisProfileName;

	/**
	 * Constructor.
	 *
	 * @param analysisProfileName                 the name of the profile
	 * @param referencedProjects                  the visible projects using the
	 *                                            profile; the list is kept, not copied
	 * @param projectsMissingBecauseOfPermissions whether further projects use the
	 *                                            profile that the user may not see
	 */
	public AnalysisProfileUsageInfoWithProjects(String analysisProfileName, List<ProjectInfo> referencedProjects,
			boolean projectsMissingBecauseOfPermissions) {
		super(referencedProjects, projectsMissingBecauseOfPermissions);
		this.analysisProfileName = analysisProfileName;
	}

	/** Returns the name of the analysis profile. */
	public String getAnalysisProfileName() {
		return analysisProfileName;
	}
}
