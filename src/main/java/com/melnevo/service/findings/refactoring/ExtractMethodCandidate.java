package com.melnevo.service.findings.refactoring;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A sequence of consecutive sibling statements of a method that could be extracted into a new
 * method, together with the parameters and return values the new method would need.
 */
public class ExtractMethodCandidate {

	/** The first line (1-based) of the statements. */
	private final int startLine;

	/** The last line (1-based, inclusive) of the statements. */
	private final int endLine;

	/** The local variables the extracted method needs as parameters, sorted by name. */
	private final List<String> parameters;

	/** The local variables the extracted method has to return, sorted by name. */
	private final List<String> returnValues;

	/** The score of the candidate; higher is better. */
	private final double score;

	/** Creates a candidate. */
	public ExtractMethodCandidate(int startLine, int endLine, List<String> parameters, List<String> returnValues,
			double score) {
		this.startLine = startLine;
		this.endLine = endLine;
		this.parameters = Collections.unmodifiableList(new ArrayList<>(parameters));
		this.returnValues = Collections.unmodifiableList(new ArrayList<>(returnValues));
		this.score = score;
	}

	/** Returns the first line (1-based) of the statements. */
	public int getStartLine() {
		return startLine;
	}

	/** Returns the last line (1-based, inclusive) of the statements. */
	public int getEndLine() {
		return endLine;
	}

	/** Returns the local variables the extracted method needs as parameters. */
	public List<String> getParameters() {
		return parameters;
	}

	/** Returns the local variables the extracted method has to return. */
	public List<String> getReturnValues() {
		return returnValues;
	}

	/** Returns the score of the candidate; higher is better. */
	public double getScore() {
		return score;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "lines " + startLine + "-" + endLine + ", parameters " + parameters + ", returns " + returnValues
				+ ", score " + score;
	}
}
