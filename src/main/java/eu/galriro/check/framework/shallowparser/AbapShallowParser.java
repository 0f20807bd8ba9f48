package eu.galriro.check.framework.shallowparser;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Shallow parser for ABAP. Statements end with a period; block statements (classes, methods, forms, function
 * modules, IF, LOOP, DO, WHILE, CASE, TRY, ...) contain the statements up to their END statement. ELSEIF/ELSE, WHEN
 * and CATCH/CLEANUP parts become continued sibling statements. The subtype of a statement is its first word in lower
 * case.
 */
/* package */ class AbapShallowParser extends ShallowParserBase {

	/** The closing word of each block statement. */
	private static final Map<String, String> BLOCK_ENDS = Map.ofEntries(Map.entry("class", "endclass"),
			Map.entry("interface", "endinterface"), Map.entry("method", "endmethod"), Map.entry("form", "endform"),
			Map.entry("function", "endfunction"), Map.entry("module", "endmodule"), Map.entry("if", "endif"),
			Map.entry("loop", "endloop"), Map.entry("do", "enddo"), Map.entry("while", "endwhile"),
			Map.entry("case", "endcase"), Map.entry("try", "endtry"), Map.entry("at", "endat"),
			Map.entry("provide", "endprovide"), Map.entry("define", "end-of-definition"),
			Map.entry("select", "endselect"), Map.entry("on", "endon"));

	/** The words that continue a block (with the block they belong to). */
	private static final Map<String, Set<String>> CONTINUATIONS = Map.of("if", Set.of("elseif", "else"), "case",
			Set.of("when"), "try", Set.of("catch", "cleanup"));

	/** {@inheritDoc} */
	@Override
	public List<ShallowEntity> parseTopLevel(List<IToken> tokens) {
		this.tokens = tokens;
		List<ShallowEntity> result = new ArrayList<>();
		int next = parseSequence(0, null, result);
		while (next < tokens.size()) {
			// stray END statements
			int end = findStatementEnd(next);
			result.add(leaf(EShallowEntityType.STATEMENT, word(next), word(next), next, end, false));
			next = parseSequence(end, null, result);
		}
		return result;
	}

	/** Returns the first word of the statement at the index in lower case. */
	private String word(int index) {
		String text = text(index).toLowerCase(Locale.ROOT);
		if (type(index + 1) == ETokenType.MINUS && index + 2 < tokens.size()
				&& tokens.get(index + 1).getOffset() == tokens.get(index).getEndOffset()) {
			// hyphenated keywords such as CLASS-DATA or END-OF-DEFINITION
			StringBuilder word = new StringBuilder(text);
			int i = index + 1;
			while (type(i) == ETokenType.MINUS && tokens.get(i).getOffset() == tokens.get(i - 1).getEndOffset()) {
				word.append('-').append(text(i + 1).toLowerCase(Locale.ROOT));
				i += 2;
			}
			return word.toString();
		}
		return text;
	}

	/** Returns the index after the statement (after its period) starting at the index. */
	private int findStatementEnd(int start) {
		for (int i = start; i < tokens.size(); i++) {
			if (type(i) == ETokenType.DOT && (i + 1 >= tokens.size()
					|| tokens.get(i + 1).getOffset() != tokens.get(i).getEndOffset() || type(i + 1) != ETokenType.IDENTIFIER)) {
				return i + 1;
			}
		}
		return tokens.size();
	}

	/**
	 * Parses statements into the result until a statement that ends or continues the given block (or the end).
	 * Returns the index of that statement.
	 */
	private int parseSequence(int start, String block, List<ShallowEntity> result) {
		int i = start;
		while (i < tokens.size()) {
			if (isComment(i)) {
				i++;
				continue;
			}
			String word = word(i);
			if (block != null && (word.equals(BLOCK_ENDS.get(block))
					|| CONTINUATIONS.getOrDefault(block, Set.of()).contains(word))) {
				return i;
			}
			if (block == null && word.startsWith("end") && BLOCK_ENDS.containsValue(word)) {
				return i;
			}
			i = parseStatement(i, result);
		}
		return i;
	}

	/** Parses the statement at the index into the result and returns the index after it. */
	private int parseStatement(int start, List<ShallowEntity> result) {
		String word = word(start);
		int end = findStatementEnd(start);
		if (!isBlockStart(word, start, end)) {
			EShallowEntityType type = EShallowEntityType.STATEMENT;
			if (word.endsWith("section") || "public".equals(word) || "private".equals(word)
					|| "protected".equals(word)) {
				type = EShallowEntityType.META;
			}
			result.add(leaf(type, word, word, start, end, type(end - 1) == ETokenType.DOT));
			return end;
		}
		return parseBlock(start, word, word, false, result);
	}

	/** Whether the statement [start, end) opens a block. */
	private boolean isBlockStart(String word, int start, int end) {
		if (!BLOCK_ENDS.containsKey(word)) {
			return false;
		}
		String lastWords = concatWords(start, end);
		if ("class".equals(word) || "interface".equals(word)) {
			return !lastWords.contains(" deferred") && !lastWords.contains(" load")
					&& !(lastWords.contains(" definition") && lastWords.contains(" local friends"));
		}
		if ("select".equals(word)) {
			return !lastWords.startsWith("select single ") && hasEndSelect(end);
		}
		if ("at".equals(word)) {
			lastWords = lastWords.replace(" - ", "-");
			return !lastWords.startsWith("at selection-screen") && !lastWords.startsWith("at line-selection")
					&& !lastWords.startsWith("at user-command") && !lastWords.startsWith("at pf");
		}
		if ("on".equals(word)) {
			return lastWords.startsWith("on change of");
		}
		if ("method".equals(word)) {
			return true;
		}
		return true;
	}

	/** Returns the texts of the statement in lower case, separated by spaces. */
	private String concatWords(int start, int end) {
		StringBuilder builder = new StringBuilder();
		for (int i = start; i < end; i++) {
			builder.append(text(i).toLowerCase(Locale.ROOT)).append(' ');
		}
		return builder.toString().trim();
	}

	/** Whether an ENDSELECT closes the SELECT before the next SELECT. */
	private boolean hasEndSelect(int from) {
		int depth = 0;
		for (int i = from; i < tokens.size(); i = findStatementEnd(i)) {
			int statement = skipComments(i, tokens.size());
			String word = word(statement);
			if ("select".equals(word)) {
				if (!concatWords(statement, findStatementEnd(statement)).startsWith("select single ")) {
					depth++;
				}
			} else if ("endselect".equals(word)) {
				if (depth == 0) {
					return true;
				}
				depth--;
			} else if (word.startsWith("end") && BLOCK_ENDS.containsValue(word) && depth == 0) {
				return false;
			}
		}
		return false;
	}

	/** Parses a block statement (or a continuation part of it) into the result; returns the index after it. */
	private int parseBlock(int start, String block, String subtype, boolean continued, List<ShallowEntity> result) {
		int headEnd = findStatementEnd(start);
		List<ShallowEntity> children = new ArrayList<>();
		int next = parseSequence(headEnd, block, children);
		EShallowEntityType type = getBlockType(block, start, headEnd);
		String name = "class".equals(block) || "method".equals(block) || "form".equals(block)
				|| "function".equals(block) || "module".equals(block) || "interface".equals(block) ? text(start + 1)
						: subtype;
		if (next >= tokens.size()) {
			result.add(entity(type, subtype, name, start, tokens.size(), false, continued, children));
			return tokens.size();
		}
		String word = word(next);
		if (word.equals(BLOCK_ENDS.get(block))) {
			int end = findStatementEnd(next);
			result.add(entity(type, subtype, name, start, end, true, continued, children));
			return end;
		}
		// continuation such as ELSE or WHEN
		result.add(entity(type, subtype, name, start, next, true, continued, children));
		return parseBlock(next, block, word, true, result);
	}

	/** Returns the entity type of a block. */
	private EShallowEntityType getBlockType(String block, int start, int headEnd) {
		switch (block) {
		case "class":
		case "interface":
			return EShallowEntityType.TYPE;
		case "method":
		case "form":
		case "function":
		case "module":
			return EShallowEntityType.METHOD;
		default:
			return EShallowEntityType.STATEMENT;
		}
	}
}
