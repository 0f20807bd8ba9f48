package com.melnevo.index.usage_data;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;

/**
 * Overview of the project configurations of the instance, as reported in the
 * {@link UsageData}: the number of projects and which languages, repository
 * connectors and issue trackers are used at all.
 */
public class ProjectConfigurationOverview {

	/** The number of projects. */
	private final int projectCount;

	/** The languages of the analysis profiles used by projects. */
	private final Set<ELanguage> languages = EnumSet.noneOf(ELanguage.class);

	/** The repository connectors used by projects. */
	private final Set<ERepositoryConnector> repositories = EnumSet.noneOf(ERepositoryConnector.class);

	/** The issue trackers used by projects. */
	private final Set<EIssueTracker> issueTrackers = EnumSet.noneOf(EIssueTracker.class);

	/** Constructor; the sets start empty. */
	public ProjectConfigurationOverview(int projectCount) {
		this.projectCount = projectCount;
	}

	/** Returns the number of projects. */
	public int getProjectCount() {
		return projectCount;
	}

	/** Returns the (mutable) set of languages used. */
	public Set<ELanguage> getLanguages() {
		return languages;
	}

	/** Returns the (mutable) set of repository connectors used. */
	public Set<ERepositoryConnector> getRepositories() {
		return repositories;
	}

	/** Returns the (mutable) set of issue trackers used. */
	public Set<EIssueTracker> getIssueTrackers() {
		return issueTrackers;
	}
}
