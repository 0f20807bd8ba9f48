package com.melnevo.service.system.parse_log;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** An entry of the parse log overview: a project and whether its parse log has entries. */
@ExportToJavaScript
public class ParseLogOverviewEntry {

	/** The name of the project. */
	private final String projectName;

	/** The id of the project. */
	private final String projectId;

	/** The alias of the project (may be null). */
	private final String projectAlias;

	/** Whether the parse log of the project has entries. */
	private final boolean hasEntries;

	/** Constructor. */
	public ParseLogOverviewEntry(String projectName, String projectId, String projectAlias, boolean hasEntries) {
		this.projectName = projectName;
		this.projectId = projectId;
		this.projectAlias = projectAlias;
		this.hasEntries = hasEntries;
	}

	/** @see #projectName */
	public String getProjectName() {
		return projectName;
	}

	/** @see #projectId */
	public String getProjectId() {
		return projectId;
	}

	/** @see #projectAlias */
	public String getProjectAlias() {
		return projectAlias;
	}

	/** @see #hasEntries */
	public boolean hasEntries() {
		return hasEntries;
	}
}
