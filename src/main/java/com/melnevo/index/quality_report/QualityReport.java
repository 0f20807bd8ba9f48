package com.melnevo.index.quality_report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.slides.ReportSlideBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** A quality report: its meta information, its settings and its slides. Stored in the {@link QualityReportsIndex}. */
@ExportToJavaScript
public class QualityReport implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The meta information. */
	@JsonProperty("metaInfo")
	private final ReportMetaInfo metaInfo;

	/** The settings. */
	@JsonProperty("reportProfile")
	private final ReportProfile reportProfile;

	/** The slides, in order. */
	@JsonProperty("slides")
	private final ArrayList<ReportSlideBase> slides = new ArrayList<>();

	/** Creates a report without slides. */
	public QualityReport(ReportMetaInfo metaInfo, ReportProfile reportProfile) {
		this.metaInfo = metaInfo;
		this.reportProfile = reportProfile;
	}

	/** Constructor (for JSON). */
	@JsonCreator
	private QualityReport(@JsonProperty("metaInfo") ReportMetaInfo metaInfo,
			@JsonProperty("reportProfile") ReportProfile reportProfile,
			@JsonProperty("slides") List<ReportSlideBase> slides) {
		this(metaInfo, reportProfile);
		if (slides != null) {
			this.slides.addAll(slides);
		}
	}

	/** Returns the meta information. */
	public ReportMetaInfo getMetaInfo() {
		return metaInfo;
	}

	/** Returns the settings. */
	public ReportProfile getReportProfile() {
		return reportProfile;
	}

	/** Returns the slides, in order. */
	public List<ReportSlideBase> getSlides() {
		return slides;
	}

	/** Appends the slide. */
	public void addSlide(ReportSlideBase slide) {
		slides.add(slide);
	}
}
