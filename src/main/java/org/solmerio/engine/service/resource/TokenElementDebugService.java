package org.solmerio.engine.service.resource;

import java.util.HashMap;
import java.util.Map;

import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;

import org.solmerio.engine.index.shared.TokenElementInfo;

/** Builds textual representations of the tokens of an element, e.g. for debugging. */
public class TokenElementDebugService {

	/** The available representations. */
	public enum ERepresentation {

		/**
		 * The token structure without the original names and values: each line
		 * of the element becomes one line, identifiers are replaced by numbered
		 * placeholders (the same name gets the same placeholder), literals by a
		 * placeholder and comments are dropped.
		 */
		ANONYMIZED
	}

	/** Returns the given representation of the tokens of the element. */
	public static String buildRepresentation(TokenElementInfo element, ERepresentation representation) {
		switch (representation) {
		case ANONYMIZED:
			return buildAnonymizedRepresentation(element);
		default:
			throw new AssertionError("Unknown representation " + representation);
		}
	}

	/** Builds the {@link ERepresentation#ANONYMIZED} representation. */
	private static String buildAnonymizedRepresentation(TokenElementInfo element) {
		Map<String, String> placeholdersByIdentifier = new HashMap<>();
		StringBuilder result = new StringBuilder();
		int currentLine = 0;
		boolean lineStarted = false;
		for (IToken token : element.getTokens()) {
			ETokenClass tokenClass = token.getType().getTokenClass();
			if (tokenClass == ETokenClass.COMMENT) {
				continue;
			}
			while (currentLine < token.getLineNumber()) {
				result.append('\n');
				currentLine++;
				lineStarted = false;
			}
			if (lineStarted) {
				result.append(' ');
			}
			result.append(anonymize(token, tokenClass, placeholdersByIdentifier));
			lineStarted = true;
		}
		return result.toString();
	}

	/** Returns the anonymized text of the token. */
	private static String anonymize(IToken token, ETokenClass tokenClass,
			Map<String, String> placeholdersByIdentifier) {
		switch (tokenClass) {
		case IDENTIFIER:
			return placeholdersByIdentifier.computeIfAbsent(token.getText(),
					text -> "id" + (placeholdersByIdentifier.size() + 1));
		case LITERAL:
			return "literal";
		default:
			return token.getText();
		}
	}
}
