/*
 * Holds the parameters of one snapshot creation run: the requesting user, the candidate projects
 * or aliases, optional inclusion and exclusion regex patterns, and the end timestamp. The trigger
 * reads them through getFilteredProjectsOrAliases and getEndTimestamp. The pattern filter is
 * applied each time the list is requested, not once at construction.
 */
package com.melnevo.index.admin.instance_comparison.snapshot;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Nullable;

import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

public class InstanceComparisonSnapshotCreationOptions implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String username;

	private final List<String> projectsOrAliases;

	@Nullable
	private final String projectInclusionPattern;

	@Nullable
	private final String projectExclusionPattern;

	/**
	 * Stored as a primitive because the constructor unboxes its Long argument, so passing null
	 * there throws a NullPointerException.
	 */
	private final long endTimestamp;

	public InstanceComparisonSnapshotCreationOptions(String username, List<String> projectsOrAliases, String projectInclusionPattern,
			String projectExclusionPattern, Long endTimestamp) {
		this.username = username;
		this.projectsOrAliases = projectsOrAliases;
		this.projectInclusionPattern = projectInclusionPattern;
		this.projectExclusionPattern = projectExclusionPattern;
		this.endTimestamp = endTimestamp;
	}

	/**
	 * @return the inclusion pattern that is used to filter for projects in
	 * {@link #getFilteredProjectsOrAliases()}.
	 */
	public String getProjectInclusionPattern() {
		return projectInclusionPattern;
	}

	/**
	 * @return the exclusion pattern that is used to filter for projects in
	 * {@link #getFilteredProjectsOrAliases()}.
	 */
	public String getProjectExclusionPattern() {
		return projectExclusionPattern;
	}

	/**
	 * @return end timestamp to limit entries to before this timestamp
	 */
	public long getEndTimestamp() {
		return endTimestamp;
	}

	public List<String> getFilteredProjectsOrAliases() {
		// A fresh filter is built on every call, so calls on the same options return equal lists.
		// A pattern that StringUtils.isEmpty reports as empty is not added, so that side of the
		// filter has no pattern.
		IncludeExcludeRegexSupport filteringSupport = new IncludeExcludeRegexSupport();
		if (!StringUtils.isEmpty(projectInclusionPattern)) {
			filteringSupport.addIncludePattern(projectInclusionPattern);
		}
		if (!StringUtils.isEmpty(projectExclusionPattern)) {
			filteringSupport.addExcludePattern(projectExclusionPattern);
		}

		// Keeps the entries for which isIncluded returns true. The resulting list sets both the
		// workload count and the per-project loop in the trigger.
		return CollectionUtils.filter(projectsOrAliases, filteringSupport::isIncluded);
	}

	public String getUsername() {
		return username;
	}

}
