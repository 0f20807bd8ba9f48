package com.melnevo.service.search.result;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** A search result as shown in the UI: where the hit is (project and source) and a snippet around it. */
@ExportToJavaScript
public class SearchResult {

	/** The project of the hit. */
	private final String project;

	/** The kind of source (code, path, issue or commit). */
	private final String sourceType;

	/** The name of the source (uniform path, issue id or commit). */
	private final String sourceName;

	/** The title of the result (e.g. the file name or issue subject). */
	private final String title;

	/** The lines of the snippet around the hit. */
	private final List<String> snippetLines;

	/** The (1-based) line of the first snippet line in the source, or -1 if the snippet has no lines. */
	private final int snippetStartLine;

	/** The terms that were found, for highlighting. */
	private final List<String> matchedTerms;

	/** Constructor. */
	public SearchResult(String project, String sourceType, String sourceName, String title, List<String> snippetLines,
			int snippetStartLine, List<String> matchedTerms) {
		this.project = project;
		this.sourceType = sourceType;
		this.sourceName = sourceName;
		this.title = title;
		this.snippetLines = new ArrayList<>(snippetLines);
		this.snippetStartLine = snippetStartLine;
		this.matchedTerms = new ArrayList<>(matchedTerms);
	}

	/** @see #project */
	public String getProject() {
		return project;
	}

	/** @see #sourceType */
	public String getSourceType() {
		return sourceType;
	}

	/** @see #sourceName */
	public String getSourceName() {
		return sourceName;
	}

	/** @see #title */
	public String getTitle() {
		return title;
	}

	/** @see #snippetLines */
	public List<String> getSnippetLines() {
		return snippetLines;
	}

	/** @see #snippetStartLine */
	public int getSnippetStartLine() {
		return snippetStartLine;
	}

	/** @see #matchedTerms */
	public List<String> getMatchedTerms() {
		return matchedTerms;
	}
}
