/*
 * Packages the project lists sent to the web UI: project names, full ProjectInfo objects and the
 * initially active projects, each under a shared property constant. The server-side constructor
 * sorts the given ProjectInfo list in place by lowercase name and clears every description. The
 * Jackson constructor stores all three lists unchanged.
 */
package com.melnevo.ui.base;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.service.project.ProjectsState;

import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Information about the projects.
 *
 * @see PerspectiveContext
 */
@ExportToJavaScript
public class PerspectiveContextProjectInfos {

	/**
	 * Shared by the field annotations and the Jackson constructor, so serialized and deserialized
	 * property names stay identical.
	 */
	private static final String PROJECTS_PROPERTY = "projects";

	private static final String PROJECTS_INFO_PROPERTY = "projectsInfo";

	private static final String INITIAL_PROJECTS_PROPERTY = "initialProjects";

	/** A list of available projects by name. */
	@JsonProperty(PROJECTS_PROPERTY)
	public final List<String> projects;

	/** A list of available projects, as ProjectInfo instances. */
	@JsonProperty(PROJECTS_INFO_PROPERTY)
	public final List<ProjectInfo> projectInfos;

	/** A list of projects active by default. */
	@JsonProperty(INITIAL_PROJECTS_PROPERTY)
	public final List<String> initialProjects;

	/** Constructor. */
	public PerspectiveContextProjectInfos(List<ProjectInfo> projectInfos, ProjectsState projectsState) {
		// The caller's list is stored and then mutated in place below. It must therefore be
		// modifiable, and the caller also sees it sorted and without descriptions.
		this.projectInfos = projectInfos;
		// Compares names case-insensitively; for example "beta", "Alpha" becomes "Alpha", "beta".
		projectInfos.sort(Comparator.comparing(projectInfo -> projectInfo.getName().toLowerCase()));
		clearProjectDescriptions();
		this.projects = CollectionUtils.sort(projectsState.getProjects());
		this.initialProjects = projectsState.getInitialProjects();
	}

	/** Required by jackson for deserialization. */
	@JsonCreator
	public PerspectiveContextProjectInfos(@JsonProperty(PROJECTS_PROPERTY) List<String> projects,
										  @JsonProperty(PROJECTS_INFO_PROPERTY) List<ProjectInfo> projectInfos,
										  @JsonProperty(INITIAL_PROJECTS_PROPERTY) List<String> initialProjects) {
		this.projects = projects;
		this.projectInfos = projectInfos;
		this.initialProjects = initialProjects;
	}

	/** Removes the project descriptions. */
	private void clearProjectDescriptions() {
		projectInfos.forEach(info -> info.setDescription(null));
	}

}
