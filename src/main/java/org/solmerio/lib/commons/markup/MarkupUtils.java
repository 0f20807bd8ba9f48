package org.solmerio.lib.commons.markup;

/** Utility methods for markup languages. */
public class MarkupUtils {

	/** The characters that have a meaning in Markdown. */
	private static final String MARKDOWN_RELEVANT_SYMBOLS = "\\`*_{}[]()#+-.!|<>~";

	/** Escapes the characters that have a meaning in Markdown with a backslash. */
	public static String escapeMarkdownRelevantSymbols(String text) {
		StringBuilder builder = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char character = text.charAt(i);
			if (MARKDOWN_RELEVANT_SYMBOLS.indexOf(character) >= 0) {
				builder.append('\\');
			}
			builder.append(character);
		}
		return builder.toString();
	}
}
