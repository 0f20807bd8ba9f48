package com.melnevo.service.dashboard;

import com.melnevo.service.project.ProjectsState;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** Information about the projects for the client. */
@ExportToJavaScript
public class PerspectiveContextProjectsInfo {
	/** Available projects ids. */
	public final List<String> projects;

	/**
	 * Available projects, sorted case-insensitively by name. <br>
	 * <b>Note:</b> The descriptions are <code>null</code>.
	 */
	public final List<ProjectInfo> projectsInfo;

	/** Project states indexed by project id and alias. */
	public final Map<String, EAnalysisState> projectsStates;

	/** Initial projects handling different states. */
	public final List<String> initialProjects;

	/** All project ids and aliases to which the user has access to. */
	public final Set<String> allProjectIdsAndAliases;

	/** Constructor. */
	public PerspectiveContextProjectsInfo(List<ProjectInfo> projectsInfo, Set<String> allProjectIdsAndAliases,
										  ProjectsState projectsState) {
		// The caller's list is kept, not copied, and is sorted and changed in place below, so the
		// caller sees the new order and the cleared descriptions.
		this.projectsInfo = projectsInfo;
		// Sort case insensitive.
		projectsInfo.sort(Comparator.comparing(p -> p.getName().toLowerCase()));
		clearProjectDescriptions();
		this.allProjectIdsAndAliases = allProjectIdsAndAliases;
		projectsStates = projectsState.getProjectStates();
		// The ids are sorted separately from projectsInfo, which is ordered by lowercased name, so
		// the two lists need not line up by index.
		projects = CollectionUtils.sort(projectsState.getProjects());
		initialProjects = projectsState.getInitialProjects();
	}

	/** Clear the project descriptions. */
	private void clearProjectDescriptions() {
		for (ProjectInfo info : projectsInfo) {
			info.setDescription(null);
		}
	}
}
