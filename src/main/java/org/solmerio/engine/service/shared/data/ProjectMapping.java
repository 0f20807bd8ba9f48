package org.solmerio.engine.service.shared.data;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Maps a local file (e.g. in an IDE workspace) to a project: the local path
 * prefix "from" corresponds to the prefix "to" of the uniform path in the
 * project.
 */
@ExportToJavaScript
public class ProjectMapping {

	/** The uniform path that matched the local file. */
	public final String uniformPath;

	/** The project. */
	public final String project;

	/** The local path prefix. */
	public final String from;

	/** The corresponding uniform path prefix. */
	public final String to;

	/** Constructor. */
	public ProjectMapping(String uniformPath, String project, String from, String to) {
		this.uniformPath = uniformPath;
		this.project = project;
		this.from = from;
		this.to = to;
	}
}
