package org.solmerio.engine.persistence.index.keyed.query.lexer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;

/**
 * Splits a query into {@link Token}s. Strings are quoted with single or double quotes (a quote is escaped by a
 * backslash); keywords (<code>and, or, not, in, true, false</code>) are case-insensitive.
 */
public class QueryLexer {

	/** Returns the tokens of the query. */
	public static List<Token> tokenize(String query) throws QueryParsingException {
		List<Token> tokens = new ArrayList<>();
		int position = 0;
		while (position < query.length()) {
			char current = query.charAt(position);
			if (Character.isWhitespace(current)) {
				position++;
			} else if (current == '\'' || current == '"') {
				position = readString(query, position, tokens);
			} else if (Character.isDigit(current) || (current == '-' && position + 1 < query.length()
					&& Character.isDigit(query.charAt(position + 1)))) {
				position = readNumber(query, position, tokens);
			} else if (Character.isLetter(current) || current == '_') {
				position = readWord(query, position, tokens);
			} else {
				position = readOperator(query, position, tokens);
			}
		}
		return tokens;
	}

	/** Reads a quoted string starting at the given position and returns the position after it. */
	private static int readString(String query, int start, List<Token> tokens) throws QueryParsingException {
		char quote = query.charAt(start);
		StringBuilder value = new StringBuilder();
		int position = start + 1;
		while (position < query.length()) {
			char current = query.charAt(position);
			if (current == '\\' && position + 1 < query.length()) {
				value.append(query.charAt(position + 1));
				position += 2;
			} else if (current == quote) {
				tokens.add(new Token(EQueryTokenType.STRING, value.toString(), start));
				return position + 1;
			} else {
				value.append(current);
				position++;
			}
		}
		throw new QueryParsingException("Unterminated string", new Token(EQueryTokenType.STRING,
				query.substring(start), start));
	}

	/** Reads a number starting at the given position and returns the position after it. */
	private static int readNumber(String query, int start, List<Token> tokens) {
		int position = start + 1;
		while (position < query.length()
				&& (Character.isDigit(query.charAt(position)) || query.charAt(position) == '.')) {
			position++;
		}
		tokens.add(new Token(EQueryTokenType.NUMBER, query.substring(start, position), start));
		return position;
	}

	/** Reads an identifier or keyword starting at the given position and returns the position after it. */
	private static int readWord(String query, int start, List<Token> tokens) {
		int position = start + 1;
		while (position < query.length() && (Character.isLetterOrDigit(query.charAt(position))
				|| query.charAt(position) == '_' || query.charAt(position) == '.' || query.charAt(position) == '-')) {
			position++;
		}
		String word = query.substring(start, position);
		tokens.add(new Token(getWordType(word), word, start));
		return position;
	}

	/** Returns the type of the keyword, or {@link EQueryTokenType#IDENTIFIER} for other words. */
	private static EQueryTokenType getWordType(String word) {
		switch (word.toLowerCase(Locale.ROOT)) {
		case "and":
			return EQueryTokenType.AND;
		case "or":
			return EQueryTokenType.OR;
		case "not":
			return EQueryTokenType.NOT;
		case "in":
			return EQueryTokenType.IN;
		case "true":
		case "false":
			return EQueryTokenType.BOOLEAN;
		default:
			return EQueryTokenType.IDENTIFIER;
		}
	}

	/** Reads an operator or bracket starting at the given position and returns the position after it. */
	private static int readOperator(String query, int start, List<Token> tokens) throws QueryParsingException {
		String twoCharacters = query.substring(start, Math.min(start + 2, query.length()));
		switch (twoCharacters) {
		case "!=":
			tokens.add(new Token(EQueryTokenType.NOT_EQUALS, twoCharacters, start));
			return start + 2;
		case "<=":
			tokens.add(new Token(EQueryTokenType.LESS_OR_EQUAL, twoCharacters, start));
			return start + 2;
		case ">=":
			tokens.add(new Token(EQueryTokenType.GREATER_OR_EQUAL, twoCharacters, start));
			return start + 2;
		default:
			break;
		}
		String character = query.substring(start, start + 1);
		EQueryTokenType type;
		switch (character) {
		case "=":
			type = EQueryTokenType.EQUALS;
			break;
		case "<":
			type = EQueryTokenType.LESS;
			break;
		case ">":
			type = EQueryTokenType.GREATER;
			break;
		case "~":
			type = EQueryTokenType.MATCHES;
			break;
		case "(":
			type = EQueryTokenType.LPAREN;
			break;
		case ")":
			type = EQueryTokenType.RPAREN;
			break;
		case ",":
			type = EQueryTokenType.COMMA;
			break;
		default:
			throw new QueryParsingException("Unexpected character '" + character + "'",
					new Token(EQueryTokenType.IDENTIFIER, character, start));
		}
		tokens.add(new Token(type, character, start));
		return start + 1;
	}
}
