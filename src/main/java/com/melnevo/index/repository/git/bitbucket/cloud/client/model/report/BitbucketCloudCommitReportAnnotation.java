package com.melnevo.index.repository.git.bitbucket.cloud.client.model.report;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An annotation of a commit report in Bitbucket Cloud (Code Insights), e.g. a finding at a line of a file.
 */
public class BitbucketCloudCommitReportAnnotation {

	/** The id of the annotation, unique within the report. */
	@JsonProperty("external_id")
	private final String externalId;

	/** The type of the annotation, e.g. CODE_SMELL. */
	@JsonProperty("annotation_type")
	private final String annotationType;

	/** The path of the annotated file. */
	private final String path;

	/** The annotated line. */
	private final int line;

	/** The summary of the annotation. */
	private final String summary;

	/** The severity of the annotation: LOW, MEDIUM, HIGH or CRITICAL. */
	private final String severity;

	/** A link to details of the annotation. */
	private final String link;

	/** Constructor. */
	public BitbucketCloudCommitReportAnnotation(String externalId, String annotationType, String path, int line,
			String summary, String severity, String link) {
		this.externalId = externalId;
		this.annotationType = annotationType;
		this.path = path;
		this.line = line;
		this.summary = summary;
		this.severity = severity;
		this.link = link;
	}

	/** Returns the id of the annotation. */
	public String getExternalId() {
		return externalId;
	}
}
