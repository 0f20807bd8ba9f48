package com.melnevo.index.repository.git.bitbucket.cloud.client.model.report;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A report attached to a commit in Bitbucket Cloud (Code Insights), as sent to and returned by the REST API.
 */
public class BitbucketCloudCommitReport {

	/** The title of the report. */
	private String title;

	/** The details of the report. */
	private String details;

	/** The type of the report, e.g. BUG. */
	@JsonProperty("report_type")
	private String reportType;

	/** The name of the tool that created the report. */
	private String reporter;

	/** A link to the full report. */
	private String link;

	/** The result of the report: PASSED, FAILED or PENDING. */
	private String result;

	/** Constructor for deserialization. */
	private BitbucketCloudCommitReport() {
		// set by deserialization
	}

	/** Constructor. */
	public BitbucketCloudCommitReport(String title, String details, String reportType, String reporter, String link,
			String result) {
		this.title = title;
		this.details = details;
		this.reportType = reportType;
		this.reporter = reporter;
		this.link = link;
		this.result = result;
	}

	/** Returns the title of the report. */
	public String getTitle() {
		return title;
	}

	/** Returns the result of the report. */
	public String getResult() {
		return result;
	}
}
