package com.melnevo.service.testgap;

import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** Domain object for describing available test partitions in a project. */
@ExportToJavaScript
public class ProjectPartitionsInfo {

	/** Project id */
	public final String project;

	/** Available test partitions in this project. */
	public final List<String> partitions;

	/** Project domain object. */
	public ProjectPartitionsInfo(String project, List<String> partitions) {
		this.project = project;
		this.partitions = partitions;
	}

}
