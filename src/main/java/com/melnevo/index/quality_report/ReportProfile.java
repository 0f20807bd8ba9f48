package com.melnevo.index.quality_report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * The settings of a quality report: the time span it covers (from the baseline to the end) and the project it shows
 * by default.
 */
@ExportToJavaScript
public class ReportProfile implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The start of the time span of the report. */
	@JsonProperty("baseline")
	private final ReportPointInTime baseline;

	/** The end of the time span of the report. */
	@JsonProperty("end")
	private final ReportPointInTime end;

	/** The project shown by default. */
	@JsonProperty("defaultProjectSetting")
	private final ProjectSetting defaultProjectSetting;

	/** Constructor. */
	@JsonCreator
	public ReportProfile(@JsonProperty("baseline") ReportPointInTime baseline,
			@JsonProperty("end") ReportPointInTime end,
			@JsonProperty("defaultProjectSetting") ProjectSetting defaultProjectSetting) {
		this.baseline = baseline;
		this.end = end;
		this.defaultProjectSetting = defaultProjectSetting;
	}

	/** Returns the start of the time span of the report. */
	public ReportPointInTime getBaselineWithType() {
		return baseline;
	}

	/** Returns the end of the time span of the report. */
	public ReportPointInTime getEndWithType() {
		return end;
	}

	/** Returns the project shown by default, or {@code null} if none is set. */
	public ProjectSetting getDefaultProjectSetting() {
		return defaultProjectSetting;
	}

	/** A point in time of a report, as timestamp (ms since 1970). */
	@ExportToJavaScript
	public static class ReportPointInTime implements Serializable {

		/** Version for serialization. */
		private static final long serialVersionUID = 1L;

		/** The timestamp. */
		@JsonProperty("timestamp")
		private final long timestamp;

		/** Constructor. */
		@JsonCreator
		public ReportPointInTime(@JsonProperty("timestamp") long timestamp) {
			this.timestamp = timestamp;
		}

		/** Returns the timestamp. */
		public long getTimestamp() {
			return timestamp;
		}
	}

	/** The project a report shows, given by its id or alias. */
	@ExportToJavaScript
	public static class ProjectSetting implements Serializable {

		/** Version for serialization. */
		private static final long serialVersionUID = 1L;

		/** The id or alias of the project. */
		@JsonProperty("projectOrAlias")
		private final String projectOrAlias;

		/** Constructor. */
		@JsonCreator
		public ProjectSetting(@JsonProperty("projectOrAlias") String projectOrAlias) {
			this.projectOrAlias = projectOrAlias;
		}

		/** Returns the id or alias of the project. */
		public String getProjectOrAlias() {
			return projectOrAlias;
		}
	}
}
