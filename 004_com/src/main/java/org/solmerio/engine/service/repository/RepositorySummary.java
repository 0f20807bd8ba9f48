package org.solmerio.engine.service.repository;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Basic summary of the repository activity in the project, with only the most basic data.
 */
@ExportToJavaScript
public class RepositorySummary {

	/** Timestamp of the first commit in the project. */
	private final long firstCommit;

	/** Timestamp of the most recent commit in the project. */
	private final long mostRecentCommit;

	/** Constructor. */
	public RepositorySummary(long firstCommit, long mostRecentCommit) {
		// Both timestamps are stored unchecked, and firstCommit is not required to be at most
		// mostRecentCommit.
		this.firstCommit = firstCommit;
		this.mostRecentCommit = mostRecentCommit;
	}

	public long getFirstCommit() {
		return this.firstCommit;
	}

	public long getMostRecentCommit() {
		return this.mostRecentCommit;
	}

}
