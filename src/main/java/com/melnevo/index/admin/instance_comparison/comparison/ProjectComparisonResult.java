package com.melnevo.index.admin.instance_comparison.comparison;

import java.util.List;

/**
 * The result of comparing a contribution of one project of two instances.
 */
public class ProjectComparisonResult extends InstanceComparisonResultBase {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The compared project. */
	private final String project;

	/** Constructor. */
	public ProjectComparisonResult(String contributor, String project, List<InstanceComparisonDiffEntry> onlyLocal,
			List<InstanceComparisonDiffEntry> onlyRemote, List<InstanceComparisonDiffEntry> differences) {
		super(contributor, onlyLocal, onlyRemote, differences);
		this.project = project;
	}

	/** Returns the compared project. */
	public String getProject() {
		return project;
	}
}
