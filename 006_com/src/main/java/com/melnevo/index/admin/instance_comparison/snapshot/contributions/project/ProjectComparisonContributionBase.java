/*
 * Base for contributions that belong to one project. A contribution is compared by flattening both
 * sides through getValues into maps. The maps are then split into keys found on only one side and
 * values that differ. The key of each contribution includes the project alias.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.melnevo.index.admin.instance_comparison.comparison.ProjectComparisonResult;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase;

import java.util.Map;

/**
 * Base implementation of a comparison contribution for a single project.
 */
public abstract class ProjectComparisonContributionBase extends InstanceComparisonContributionBase {

	private static final long serialVersionUID = 1L;

	/** The project alias this contribution is related to. */
	protected final String project;

	/** Constructor */
	protected ProjectComparisonContributionBase(String contributor, String project) {
		super(contributor);
		this.project = project;
	}

	/** {@inheritDoc} */
	@Override
	public ProjectComparisonResult computeComparisonResult(InstanceComparisonContributionBase other) {
		Map<String, String> localValues = getValues();
		Map<String, String> remoteValues = other.getValues();
		// computeOnlyInOneInstance is called twice, with the maps swapped and the flag set first
		// to true, then to false. This gives the keys missing on each side, and computeDiffs
		// handles the keys both share.
		return new ProjectComparisonResult(contributor, project,
				computeOnlyInOneInstance(localValues, remoteValues, true),
				computeOnlyInOneInstance(remoteValues, localValues, false), computeDiffs(localValues, remoteValues));
	}

	/** Returns {@link #project} */
	public String getProject() {
		return project;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "Project comparison: " + project + ", " + contributor;
	}

	/** {@inheritDoc} */
	@Override
	public String makeContributionKey() {
		// The "#project" suffix gives the same contributor's contributions for different projects
		// distinct keys.
		return super.makeContributionKey() + "#" + project;
	}
}
