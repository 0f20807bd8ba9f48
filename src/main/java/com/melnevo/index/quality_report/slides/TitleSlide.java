package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.ReportProfile;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** The title slide of a quality report: the report's name, the project and the time span it covers. */
@ExportToJavaScript
public class TitleSlide extends ReportSlideBase {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The title (the name of the report). */
	@JsonProperty("title")
	private final String title;

	/** The name of the project of the report. */
	@JsonProperty("projectName")
	private final String projectName;

	/** The start of the time span of the report (ms since 1970). */
	@JsonProperty("startTimestamp")
	private final long startTimestamp;

	/** The end of the time span of the report (ms since 1970). */
	@JsonProperty("endTimestamp")
	private final long endTimestamp;

	/** Creates the title slide for a report with the given name, profile and project name. It is no draft. */
	public TitleSlide(String title, ReportProfile reportProfile, String projectName) {
		this(new SlideParameters(false), title, projectName, reportProfile.getBaselineWithType().getTimestamp(),
				reportProfile.getEndWithType().getTimestamp());
	}

	/** Constructor (for JSON). */
	@JsonCreator
	private TitleSlide(@JsonProperty("slideParameters") SlideParameters slideParameters,
			@JsonProperty("title") String title, @JsonProperty("projectName") String projectName,
			@JsonProperty("startTimestamp") long startTimestamp, @JsonProperty("endTimestamp") long endTimestamp) {
		super(slideParameters);
		this.title = title;
		this.projectName = projectName;
		this.startTimestamp = startTimestamp;
		this.endTimestamp = endTimestamp;
	}
}
