package com.melnevo.index.quality_report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** The meta information of a quality report: its id (assigned when the report is stored), name and author. */
@ExportToJavaScript
public class ReportMetaInfo implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The id of the report. */
	@JsonProperty("id")
	private String id;

	/** The name of the report. */
	@JsonProperty("name")
	private final String name;

	/** The user name of the author of the report. */
	@JsonProperty("author")
	private final String author;

	/** Constructor. */
	@JsonCreator
	public ReportMetaInfo(@JsonProperty("id") String id, @JsonProperty("name") String name,
			@JsonProperty("author") String author) {
		this.id = id;
		this.name = name;
		this.author = author;
	}

	/** Returns the id of the report. */
	public String getId() {
		return id;
	}

	/** Sets the id of the report. */
	public void setId(String id) {
		this.id = id;
	}

	/** Returns the name of the report. */
	public String getName() {
		return name;
	}

	/** Returns the user name of the author of the report. */
	public String getAuthor() {
		return author;
	}
}
