package eu.galriro.check.framework.util.abap;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Recognizes ABAP method calls, functional (<code>obj-&gt;meth( a = 1 IMPORTING b = x )</code>) or with
 * <code>CALL METHOD</code>, and reads their parameters.
 */
public final class AbapMethodCallRecognizer {

	/** The words that start the parameter sections of a call. */
	private static final Set<String> SECTION_WORDS = Set.of("exporting", "importing", "changing", "receiving",
			"exceptions");

	/** No instances. */
	private AbapMethodCallRecognizer() {
	}

	/** Information about a recognized method call. */
	public static final class MethodCallInfo {

		/** The name of the called method. */
		private final String methodName;

		/** The parameters of the call's IMPORTING section: formal name to actual value text. */
		private final Map<String, String> importingParameters;

		/** Constructor. */
		private MethodCallInfo(String methodName, Map<String, String> importingParameters) {
			this.methodName = methodName;
			this.importingParameters = importingParameters;
		}

		/** Returns the name of the called method. */
		public String getMethodName() {
			return methodName;
		}

		/**
		 * Returns the parameters of the call's IMPORTING section (the values the method exports): formal name to the
		 * actual parameter's token texts joined by spaces, e.g. <code>DATA ( lv_x )</code>.
		 */
		public Map<String, String> getImportingParameters() {
			return importingParameters;
		}
	}

	/**
	 * Recognizes the method call the tokens start with: <code>[receiver-&gt;|=&gt;]name( ... )</code> or
	 * <code>CALL METHOD name ... .</code>.
	 */
	public static Optional<MethodCallInfo> parse(List<IToken> tokens) {
		if (tokens.isEmpty()) {
			return Optional.empty();
		}
		if (tokens.get(0).getType() == ETokenType.CALL && tokens.size() > 2
				&& "method".equalsIgnoreCase(tokens.get(1).getText())) {
			int nameEnd = 2;
			while (nameEnd < tokens.size() && (tokens.get(nameEnd).getType() == ETokenType.IDENTIFIER
					|| tokens.get(nameEnd).getType() == ETokenType.ARROW
					|| tokens.get(nameEnd).getType() == ETokenType.EQGT)) {
				nameEnd++;
			}
			String name = tokens.get(nameEnd - 1).getText();
			int end = tokens.size();
			if (tokens.get(end - 1).getType() == ETokenType.DOT) {
				end--;
			}
			if (nameEnd < end && tokens.get(nameEnd).getType() == ETokenType.LPAREN
					&& tokens.get(end - 1).getType() == ETokenType.RPAREN) {
				return parseParameterList(tokens.subList(nameEnd + 1, end - 1), name);
			}
			return parseParameterList(tokens.subList(Math.min(nameEnd, end), end), name);
		}
		for (int i = 0; i + 1 < tokens.size(); i++) {
			IToken token = tokens.get(i);
			if (token.getType() == ETokenType.IDENTIFIER && tokens.get(i + 1).getType() == ETokenType.LPAREN
					&& tokens.get(i + 1).getOffset() == token.getEndOffset()) {
				int close = findClosing(tokens, i + 1);
				if (close < 0) {
					return Optional.empty();
				}
				return parseParameterList(tokens.subList(i + 2, close), token.getText());
			}
			if (token.getType() != ETokenType.IDENTIFIER && token.getType() != ETokenType.ARROW
					&& token.getType() != ETokenType.EQGT && token.getType() != ETokenType.EQ) {
				return Optional.empty();
			}
		}
		return Optional.empty();
	}

	/** Returns the index of the parenthesis closing the one at the index, or -1. */
	private static int findClosing(List<IToken> tokens, int open) {
		int depth = 0;
		for (int i = open; i < tokens.size(); i++) {
			if (tokens.get(i).getType() == ETokenType.LPAREN) {
				depth++;
			} else if (tokens.get(i).getType() == ETokenType.RPAREN) {
				depth--;
				if (depth == 0) {
					return i;
				}
			}
		}
		return -1;
	}

	/** Reads the parameters of a call from the tokens of its parameter list. */
	public static Optional<MethodCallInfo> parseParameterList(List<IToken> tokens, String methodName) {
		Map<String, String> importing = new LinkedHashMap<>();
		String section = "exporting";
		int i = 0;
		while (i < tokens.size()) {
			String word = tokens.get(i).getText().toLowerCase(Locale.ROOT);
			if (SECTION_WORDS.contains(word) && (i + 1 >= tokens.size()
					|| tokens.get(i + 1).getType() != ETokenType.EQ)) {
				section = word;
				i++;
				continue;
			}
			if (i + 1 < tokens.size() && tokens.get(i + 1).getType() == ETokenType.EQ) {
				String name = tokens.get(i).getText();
				int valueStart = i + 2;
				int valueEnd = valueStart;
				int depth = 0;
				while (valueEnd < tokens.size()) {
					ETokenType type = tokens.get(valueEnd).getType();
					if (depth == 0 && (isSectionStart(tokens, valueEnd) || (valueEnd + 1 < tokens.size()
							&& tokens.get(valueEnd + 1).getType() == ETokenType.EQ && valueEnd > valueStart))) {
						break;
					}
					if (type == ETokenType.LPAREN) {
						depth++;
					} else if (type == ETokenType.RPAREN) {
						depth--;
					}
					valueEnd++;
				}
				if ("importing".equals(section)) {
					importing.put(name, joinTexts(tokens.subList(valueStart, valueEnd)));
				}
				i = Math.max(valueEnd, i + 2);
				continue;
			}
			i++;
		}
		return Optional.of(new MethodCallInfo(methodName, importing));
	}

	/** Returns whether a parameter section starts at the index. */
	private static boolean isSectionStart(List<IToken> tokens, int index) {
		return SECTION_WORDS.contains(tokens.get(index).getText().toLowerCase(Locale.ROOT))
				&& (index + 1 >= tokens.size() || tokens.get(index + 1).getType() != ETokenType.EQ);
	}

	/** Joins the texts of the tokens with spaces. */
	private static String joinTexts(List<IToken> tokens) {
		StringBuilder builder = new StringBuilder();
		for (IToken token : tokens) {
			if (builder.length() > 0) {
				builder.append(' ');
			}
			builder.append(token.getText());
		}
		return builder.toString();
	}
}
