package com.melnevo.index.usage_data;

/** How much some features are used on the instance, as reported in the {@link UsageData}. */
public class FeatureUsageCounts {

	/** Number of architectures over all projects. */
	private final int architectures;

	/** Number of issue queries over all projects. */
	private final int issueQueries;

	/** Number of projects with non-code metrics. */
	private final int projectsWithNonCodeMetrics;

	/** Number of projects with test results. */
	private final int projectsWithTestResults;

	/** Number of projects with test coverage. */
	private final int projectsWithTestCoverage;

	/** Constructor. */
	public FeatureUsageCounts(int architectures, int issueQueries, int projectsWithNonCodeMetrics,
			int projectsWithTestResults, int projectsWithTestCoverage) {
		this.architectures = architectures;
		this.issueQueries = issueQueries;
		this.projectsWithNonCodeMetrics = projectsWithNonCodeMetrics;
		this.projectsWithTestResults = projectsWithTestResults;
		this.projectsWithTestCoverage = projectsWithTestCoverage;
	}

	/** Returns the number of architectures over all projects. */
	public int getArchitectures() {
		return architectures;
	}

	/** Returns the number of issue queries over all projects. */
	public int getIssueQueries() {
		return issueQueries;
	}

	/** Returns the number of projects with non-code metrics. */
	public int getProjectsWithNonCodeMetrics() {
		return projectsWithNonCodeMetrics;
	}

	/** Returns the number of projects with test results. */
	public int getProjectsWithTestResults() {
		return projectsWithTestResults;
	}

	/** Returns the number of projects with test coverage. */
	public int getProjectsWithTestCoverage() {
		return projectsWithTestCoverage;
	}
}
