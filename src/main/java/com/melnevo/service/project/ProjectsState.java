package com.melnevo.service.project;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** The analysis states of all projects visible to a user. */
@ExportToJavaScript
public class ProjectsState {

	/** The analysis state per project id or alias. */
	private final Map<String, EAnalysisState> projectStates;

	/** Constructor. */
	public ProjectsState(Map<String, EAnalysisState> projectStates) {
		this.projectStates = new TreeMap<>(projectStates);
	}

	/** @see #projectStates */
	public Map<String, EAnalysisState> getProjectStates() {
		return projectStates;
	}

	/** Returns the ids and aliases of all projects. */
	public List<String> getProjects() {
		return new ArrayList<>(projectStates.keySet());
	}

	/** Returns the ids and aliases of the projects that are still in their initial analysis. */
	public List<String> getInitialProjects() {
		List<String> initialProjects = new ArrayList<>();
		projectStates.forEach((project, state) -> {
			if (state == EAnalysisState.INITIAL_ANALYSIS) {
				initialProjects.add(project);
			}
		});
		return initialProjects;
	}
}
