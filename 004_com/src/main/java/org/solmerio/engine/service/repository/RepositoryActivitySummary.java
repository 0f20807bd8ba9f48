package org.solmerio.engine.service.repository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Basic summary of the repository activity in the project.
 */
@ExportToJavaScript
public class RepositoryActivitySummary extends RepositorySummary {

	/**
	 * Each count covers a window ending when the summary was built. The windows overlap, so a
	 * commit from today is counted in all three.
	 */
	private final int commitsLast24Hours;

	private final int commitsLast7Days;

	private final int commitsLast30Days;

	/** Total number of commits in the project. */
	private final int commitsOverall;

	/**
	 * List of RepositoryCommitOverview objects, one per repository, which hold all information available about
	 * the repository.
	 */
	private final List<RepositoryCommitOverview> repositoriesDetails = new ArrayList<>();

	/**
	 * The counts are taken as given, with no check that the 24-hour, 7-day, 30-day and overall
	 * counts increase in that order.
	 */
	public RepositoryActivitySummary(int commitsLast24Hours, int commitsLast7Days, int commitsLast30Days,
			int commitsOverall, long firstCommit, long mostRecentCommit) {
		super(firstCommit, mostRecentCommit);
		this.commitsLast24Hours = commitsLast24Hours;
		this.commitsLast7Days = commitsLast7Days;
		this.commitsLast30Days = commitsLast30Days;
		this.commitsOverall = commitsOverall;
	}

	public int getCommitsLast24Hours() {
		return this.commitsLast24Hours;
	}

	public int getCommitsLast7Days() {
		return this.commitsLast7Days;
	}

	public int getCommitsLast30Days() {
		return this.commitsLast30Days;
	}

	/**
	 * Adds the information about the first and most recent revision of a repository identified by its repo name.
	 */
	public void addRepositoryRevisionRange(String repository, RepositoryLogEntry firstRepositoryLogEntry,
			RepositoryLogEntry mostRecentRepositoryLogEntry) {
		// Both log entries must be non-null. Only their revisions and timestamps are kept.
		this.repositoriesDetails.add(new RepositoryCommitOverview(repository, firstRepositoryLogEntry.getRevision(),
				mostRecentRepositoryLogEntry.getRevision(), firstRepositoryLogEntry.getTimestamp(),
				mostRecentRepositoryLogEntry.getTimestamp()));
	}

	/**
	 * Converts a list of {@link RepositoryCommitOverview}s to a map where the repository name is mapped to a string
	 * representation of its revision range.
	 */
	public Map<String, String> extractRepositoryToRangeMap() {
		// Each value has the form "first - mostRecent", for example revisions "a1" and "f9" give
		// "a1 - f9". A repository name added twice keeps only its last range.
		Map<String, String> rangeMap = new HashMap<>();
		for (RepositoryCommitOverview repositoryCommitOverview : this.repositoriesDetails) {
			rangeMap.put(repositoryCommitOverview.repository, repositoryCommitOverview.firstRevision + " - "
					+ repositoryCommitOverview.mostRecentRevision);
		}
		return rangeMap;
	}

	/** A class to store all the information about the commits of a single repository. */
	@ExportToJavaScript
	private static class RepositoryCommitOverview {

		/** Display name of repository. */
		private final String repository;

		/** The revision that is the earliest revision retrieved for this repository. */
		private String firstRevision;

		/** The revision that is the most recently retrieved for this repository. */
		private String mostRecentRevision;

		/** The timestamp of the first commit. */
		private Long firstRevisionTimestamp;

		/** The timestamp of the most recent commit. */
		private Long mostRecentRevisionTimestamp;

		/** Constructor */
		public RepositoryCommitOverview(String repository, String firstRevision, String mostRecentRevision,
				Long firstRevisionTimestamp, Long mostRecentRevisionTimestamp) {
			this.repository = repository;
			this.firstRevision = firstRevision;
			this.mostRecentRevision = mostRecentRevision;
			this.firstRevisionTimestamp = firstRevisionTimestamp;
			this.mostRecentRevisionTimestamp = mostRecentRevisionTimestamp;
		}
	}
}
