package org.solmerio.engine.persistence.index.keyed.query.error;

import java.util.Optional;

import org.solmerio.engine.persistence.index.keyed.query.lexer.Token;

/** Thrown if a query is not well-formed. Carries the offending token, if known. */
public class QueryParsingException extends Exception {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** The offending token, may be {@code null} (e.g. at the end of the query). */
	private final transient Token token;

	/** Constructor. */
	public QueryParsingException(String message, Token token) {
		super(message);
		this.token = token;
	}

	/** Returns the offending token, if known. */
	public Optional<Token> getToken() {
		return Optional.ofNullable(token);
	}
}
