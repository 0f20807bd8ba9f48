package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** The settings common to all slides of a quality report. */
@ExportToJavaScript
public class SlideParameters implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Whether the slide is a draft (not yet finished by its author). */
	@JsonProperty("draft")
	private final boolean draft;

	/** Constructor. */
	@JsonCreator
	public SlideParameters(@JsonProperty("draft") boolean draft) {
		this.draft = draft;
	}

	/** Returns whether the slide is a draft. */
	public boolean slideIsDraft() {
		return draft;
	}
}
