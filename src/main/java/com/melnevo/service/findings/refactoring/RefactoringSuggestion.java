package com.melnevo.service.findings.refactoring;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/** A single extract method suggestion as sent to the web UI. */
public class RefactoringSuggestion {

	/** The first line (1-based) of the code to extract. */
	@JsonProperty("startLine")
	private final int startLine;

	/** The last line (1-based, inclusive) of the code to extract. */
	@JsonProperty("endLine")
	private final int endLine;

	/** The parameters the extracted method needs. */
	@JsonProperty("parameters")
	private final List<String> parameters;

	/** The values the extracted method has to return. */
	@JsonProperty("returnValues")
	private final List<String> returnValues;

	/** The score of the suggestion; higher is better. */
	@JsonProperty("score")
	private final double score;

	/** Creates a suggestion for the given candidate. */
	public RefactoringSuggestion(ExtractMethodCandidate candidate) {
		this.startLine = candidate.getStartLine();
		this.endLine = candidate.getEndLine();
		this.parameters = candidate.getParameters();
		this.returnValues = candidate.getReturnValues();
		this.score = candidate.getScore();
	}
}
