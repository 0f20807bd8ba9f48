package com.melnevo.service.dashboard.widgets;

import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** The commits of the tracked authors together with the time range they span. */
@ExportToJavaScript
public class CommitData {

	/** The timestamp of the earliest commit. */
	private final long minTimestamp;

	/** The timestamp of the latest commit. */
	private final long maxTimestamp;

	/** The commits per author, in display order. */
	private final List<AuthorCommits> authorCommits;

	/** Constructor. */
	public CommitData(long minTimestamp, long maxTimestamp, List<AuthorCommits> authorCommits) {
		this.minTimestamp = minTimestamp;
		this.maxTimestamp = maxTimestamp;
		this.authorCommits = authorCommits;
	}

	/** @see #minTimestamp */
	public long getMinTimestamp() {
		return minTimestamp;
	}

	/** @see #maxTimestamp */
	public long getMaxTimestamp() {
		return maxTimestamp;
	}

	/** @see #authorCommits */
	public List<AuthorCommits> getAuthorCommits() {
		return authorCommits;
	}
}
