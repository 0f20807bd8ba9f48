package org.solmerio.engine.persistence.index.keyed.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.persistence.index.keyed.KeyedObjectDescriber;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.Token;

/**
 * Parses the tokens of a query and compiles them into a predicate over the field values of an object (as returned by
 * {@link KeyedObjectDescriber#getFieldValues(Object)}). Grammar:
 * 
 * <pre>
 * query      := [ or ]
 * or         := and ( OR and )*
 * and        := not ( AND not )*
 * not        := NOT not | '(' or ')' | comparison
 * comparison := field ( '=' | '!=' | '&lt;' | '&lt;=' | '&gt;' | '&gt;=' | '~' ) literal
 *             | field [ NOT ] IN '(' [ literal ( ',' literal )* ] ')'
 * literal    := string | number | true | false
 * </pre>
 * 
 * An empty query matches all objects. <code>~</code> matches if the regular expression is found in the field value.
 * Numbers are compared numerically, other values as strings. A missing field matches only <code>!=</code> and
 * <code>NOT IN</code>.
 */
public class QueryCompiler {

	/** The tokens. */
	private final List<Token> tokens;

	/** The index of the current token. */
	private int current = 0;

	/** Constructor. */
	private QueryCompiler(List<Token> tokens) {
		this.tokens = tokens;
	}

	/** Returns the predicate of the query of the given tokens. */
	public static Predicate<Map<String, Object>> compile(List<Token> tokens)
			throws QueryParsingException, QueryCompilationException {
		if (tokens.isEmpty()) {
			return values -> true;
		}
		QueryCompiler compiler = new QueryCompiler(tokens);
		Predicate<Map<String, Object>> predicate = compiler.parseOr();
		if (compiler.current < tokens.size()) {
			throw new QueryParsingException("Unexpected token '" + compiler.peek().getText() + "'", compiler.peek());
		}
		return predicate;
	}

	/** Parses a disjunction. */
	private Predicate<Map<String, Object>> parseOr() throws QueryParsingException, QueryCompilationException {
		Predicate<Map<String, Object>> predicate = parseAnd();
		while (accept(EQueryTokenType.OR)) {
			predicate = predicate.or(parseAnd());
		}
		return predicate;
	}

	/** Parses a conjunction. */
	private Predicate<Map<String, Object>> parseAnd() throws QueryParsingException, QueryCompilationException {
		Predicate<Map<String, Object>> predicate = parseNot();
		while (accept(EQueryTokenType.AND)) {
			predicate = predicate.and(parseNot());
		}
		return predicate;
	}

	/** Parses a negation, a bracketed query or a comparison. */
	private Predicate<Map<String, Object>> parseNot() throws QueryParsingException, QueryCompilationException {
		if (accept(EQueryTokenType.NOT)) {
			return parseNot().negate();
		}
		if (accept(EQueryTokenType.LPAREN)) {
			Predicate<Map<String, Object>> predicate = parseOr();
			expect(EQueryTokenType.RPAREN, "')'");
			return predicate;
		}
		return parseComparison();
	}

	/** Parses a comparison of a field with literals. */
	private Predicate<Map<String, Object>> parseComparison()
			throws QueryParsingException, QueryCompilationException {
		Token field = expect(EQueryTokenType.IDENTIFIER, "field name");
		String fieldName = KeyedObjectDescriber.normalizeFieldName(field.getText());
		if (accept(EQueryTokenType.NOT)) {
			expect(EQueryTokenType.IN, "'in'");
			return parseIn(fieldName).negate();
		}
		if (accept(EQueryTokenType.IN)) {
			return parseIn(fieldName);
		}
		Token operator = next("operator");
		Token literal = parseLiteral();
		switch (operator.getType()) {
		case EQUALS:
			return values -> matchesEqual(values.get(fieldName), literal);
		case NOT_EQUALS:
			return values -> !matchesEqual(values.get(fieldName), literal);
		case LESS:
		case LESS_OR_EQUAL:
		case GREATER:
		case GREATER_OR_EQUAL:
			return compileRelation(fieldName, operator, literal);
		case MATCHES:
			Pattern pattern = compilePattern(literal);
			return values -> values.get(fieldName) != null
					&& pattern.matcher(String.valueOf(values.get(fieldName))).find();
		default:
			throw new QueryParsingException("Expected an operator but found '" + operator.getText() + "'",
					operator);
		}
	}

	/** Parses the literal list of an <code>in</code> comparison. */
	private Predicate<Map<String, Object>> parseIn(String fieldName) throws QueryParsingException {
		expect(EQueryTokenType.LPAREN, "'('");
		List<Token> literals = new ArrayList<>();
		if (!accept(EQueryTokenType.RPAREN)) {
			literals.add(parseLiteral());
			while (accept(EQueryTokenType.COMMA)) {
				literals.add(parseLiteral());
			}
			expect(EQueryTokenType.RPAREN, "')'");
		}
		return values -> literals.stream().anyMatch(literal -> matchesEqual(values.get(fieldName), literal));
	}

	/** Compiles a relational comparison. */
	private static Predicate<Map<String, Object>> compileRelation(String fieldName, Token operator, Token literal)
			throws QueryCompilationException {
		if (literal.getType() == EQueryTokenType.BOOLEAN) {
			throw new QueryCompilationException("Cannot compare with operator " + operator.getText()
					+ " to a boolean value", literal.getText());
		}
		EQueryTokenType type = operator.getType();
		return values -> {
			Integer comparison = compare(values.get(fieldName), literal);
			if (comparison == null) {
				return false;
			}
			switch (type) {
			case LESS:
				return comparison < 0;
			case LESS_OR_EQUAL:
				return comparison <= 0;
			case GREATER:
				return comparison > 0;
			default:
				return comparison >= 0;
			}
		};
	}

	/** Compiles the regular expression of the literal. */
	private static Pattern compilePattern(Token literal) throws QueryCompilationException {
		try {
			return Pattern.compile(literal.getText());
		} catch (PatternSyntaxException e) {
			throw new QueryCompilationException("Invalid regular expression: " + e.getDescription(),
					literal.getText());
		}
	}

	/** Returns whether the value equals the literal. */
	private static boolean matchesEqual(Object value, Token literal) {
		if (value == null) {
			return false;
		}
		if (value instanceof Number) {
			Double number = parseNumber(literal.getText());
			return number != null && ((Number) value).doubleValue() == number;
		}
		if (value instanceof Boolean) {
			return String.valueOf(value).equalsIgnoreCase(literal.getText());
		}
		return Objects.equals(String.valueOf(value), literal.getText());
	}

	/**
	 * Compares the value with the literal, numerically if both are numbers, otherwise as strings. Returns
	 * {@code null} if the value is missing.
	 */
	private static Integer compare(Object value, Token literal) {
		if (value == null) {
			return null;
		}
		Double number = parseNumber(literal.getText());
		if (value instanceof Number && number != null) {
			return Double.compare(((Number) value).doubleValue(), number);
		}
		return String.valueOf(value).compareTo(literal.getText());
	}

	/** Returns the number of the text, or {@code null}. */
	private static Double parseNumber(String text) {
		try {
			return Double.valueOf(text);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Parses a literal. */
	private Token parseLiteral() throws QueryParsingException {
		Token literal = next("value");
		if (literal.getType() != EQueryTokenType.STRING && literal.getType() != EQueryTokenType.NUMBER
				&& literal.getType() != EQueryTokenType.BOOLEAN) {
			throw new QueryParsingException("Expected a value but found '" + literal.getText() + "'", literal);
		}
		return literal;
	}

	/** Consumes the current token if it has the given type and returns whether it did. */
	private boolean accept(EQueryTokenType type) {
		if (current < tokens.size() && tokens.get(current).getType() == type) {
			current++;
			return true;
		}
		return false;
	}

	/** Consumes and returns the current token, which must have the given type. */
	private Token expect(EQueryTokenType type, String description) throws QueryParsingException {
		Token token = next(description);
		if (token.getType() != type) {
			throw new QueryParsingException("Expected " + description + " but found '" + token.getText() + "'",
					token);
		}
		return token;
	}

	/** Consumes and returns the current token. */
	private Token next(String description) throws QueryParsingException {
		if (current >= tokens.size()) {
			throw new QueryParsingException("Unexpected end of query, expected " + description, null);
		}
		return tokens.get(current++);
	}

	/** Returns the current token without consuming it. */
	private Token peek() {
		return tokens.get(current);
	}
}
