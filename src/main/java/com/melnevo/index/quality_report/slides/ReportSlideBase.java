package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** Base class of the slides of a quality report. In JSON, the kind of slide is given by the property "type". */
@ExportToJavaScript
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({ @JsonSubTypes.Type(value = TitleSlide.class, name = "title") })
public abstract class ReportSlideBase implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The settings of the slide. */
	@JsonProperty("slideParameters")
	private final SlideParameters slideParameters;

	/** Constructor. */
	protected ReportSlideBase(SlideParameters slideParameters) {
		this.slideParameters = slideParameters;
	}

	/** Returns the settings of the slide. */
	public SlideParameters getSlideParameters() {
		return slideParameters;
	}
}
