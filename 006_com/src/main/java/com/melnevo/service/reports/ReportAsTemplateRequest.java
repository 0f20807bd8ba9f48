package com.melnevo.service.reports;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.ReportMetaInfo;
import com.melnevo.index.quality_report.ReportProfile;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Represents a request to generate a quality report based on a template from another quality report.
 */
@ExportToJavaScript()
/* package */ class ReportAsTemplateRequest {

	/** Refer to {@link #sourceReportId} */
	private static final String SOURCE_REPORT_ID_PROPERTY = "sourceReportId";

	/** Refer to {@link #reportProfile} */
	private static final String REPORT_PROFILE_PROPERTY = "reportProfile";

	/** Refer to {@link #metaInfo} */
	private static final String META_INFO_PROPERTY = "metaInfo";

	/**
	 * The id of the quality report to which the template should be applied.
	 */
	@JsonProperty(SOURCE_REPORT_ID_PROPERTY)
	public final String sourceReportId;

	/**
	 * The profile to use in the new report.
	 */
	@JsonProperty(REPORT_PROFILE_PROPERTY)
	public final ReportProfile reportProfile;

	/**
	 * Report meta information. The id can be ignored and will be overwritten, but the name is important.
	 */
	@JsonProperty(META_INFO_PROPERTY)
	public final ReportMetaInfo metaInfo;

	/** Create a new instance. */
	@JsonCreator
	public ReportAsTemplateRequest(@JsonProperty(SOURCE_REPORT_ID_PROPERTY) String sourceReportId,
			@JsonProperty(REPORT_PROFILE_PROPERTY) ReportProfile reportProfile,
			@JsonProperty(META_INFO_PROPERTY) ReportMetaInfo metaInfo) {
		// There are no null checks, so any property missing from the JSON stays null. The property
		// constants are shared by the field and parameter annotations, so renaming one changes the
		// JSON name for both.
		this.sourceReportId = sourceReportId;
		this.reportProfile = reportProfile;
		this.metaInfo = metaInfo;
	}
}
