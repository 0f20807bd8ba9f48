package com.melnevo.service.findings.refactoring;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The extract method suggestions (best first) for a single method, as sent to the web UI. */
public class RefactoringSuggestions {

	/** The suggestions, best first. */
	@JsonProperty("suggestions")
	private final List<RefactoringSuggestion> suggestions;

	/** The first line (1-based) of the method. */
	@JsonProperty("methodStartLine")
	private final int methodStartLine;

	/** The last line (1-based) of the method. */
	@JsonProperty("methodEndLine")
	private final int methodEndLine;

	/** Creates the suggestions for a method. */
	public RefactoringSuggestions(List<RefactoringSuggestion> suggestions, int methodStartLine, int methodEndLine) {
		this.suggestions = Collections.unmodifiableList(new ArrayList<>(suggestions));
		this.methodStartLine = methodStartLine;
		this.methodEndLine = methodEndLine;
	}
}
