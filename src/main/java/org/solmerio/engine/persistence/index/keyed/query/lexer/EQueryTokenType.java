package org.solmerio.engine.persistence.index.keyed.query.lexer;

/** The types of the tokens of a query. */
public enum EQueryTokenType {

	/** A field or function name. */
	IDENTIFIER,

	/** A quoted string literal (the token text is the unquoted value). */
	STRING,

	/** A number literal. */
	NUMBER,

	/** The literal <code>true</code> or <code>false</code>. */
	BOOLEAN,

	/** The conjunction <code>and</code>. */
	AND,

	/** The disjunction <code>or</code>. */
	OR,

	/** The negation <code>not</code>. */
	NOT,

	/** The list membership operator <code>in</code>. */
	IN,

	/** <code>=</code> */
	EQUALS,

	/** <code>!=</code> */
	NOT_EQUALS,

	/** <code>&lt;</code> */
	LESS,

	/** <code>&lt;=</code> */
	LESS_OR_EQUAL,

	/** <code>&gt;</code> */
	GREATER,

	/** <code>&gt;=</code> */
	GREATER_OR_EQUAL,

	/** <code>~</code>, matching a regular expression. */
	MATCHES,

	/** <code>(</code> */
	LPAREN,

	/** <code>)</code> */
	RPAREN,

	/** <code>,</code> */
	COMMA
}
