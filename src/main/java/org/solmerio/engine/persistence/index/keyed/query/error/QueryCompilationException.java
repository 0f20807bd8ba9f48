package org.solmerio.engine.persistence.index.keyed.query.error;

/**
 * Thrown if a well-formed query cannot be turned into an executable one (e.g. an invalid regular expression or a
 * comparison that cannot be evaluated). Carries the part of the query that caused it.
 */
public class QueryCompilationException extends Exception {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** The part of the query that caused the exception. */
	private final String text;

	/** Constructor. */
	public QueryCompilationException(String message, String text) {
		super(message);
		this.text = text;
	}

	/** Returns the part of the query that caused the exception. */
	public String getText() {
		return text;
	}
}
