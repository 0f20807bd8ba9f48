package eu.galriro.check.framework.shallowparser;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Shallow parser for Python. It yields one entity per logical line (lines joined inside brackets): methods for
 * <code>def</code>, types for <code>class</code>, meta entities for imports and decorators and statements for
 * everything else. Blocks are not nested, as the tokens carry no indentation.
 */
/* package */ class PythonShallowParser extends ShallowParserBase {

	/** The keywords that start compound statements. */
	private static final Set<String> COMPOUND_KEYWORDS = Set.of("if", "elif", "else", "for", "while", "try",
			"except", "finally", "with");

	/** {@inheritDoc} */
	@Override
	public List<ShallowEntity> parseTopLevel(List<IToken> tokens) {
		this.tokens = tokens;
		List<ShallowEntity> result = new ArrayList<>();
		int i = 0;
		while (i < tokens.size()) {
			if (isComment(i)) {
				i++;
				continue;
			}
			int end = findLineEnd(i);
			result.add(createEntity(i, end));
			i = end;
		}
		return result;
	}

	/** Returns the index after the logical line starting at the index. */
	private int findLineEnd(int start) {
		int depth = 0;
		int line = tokens.get(start).getLineNumber();
		int i = start;
		while (i < tokens.size()) {
			IToken token = tokens.get(i);
			if (depth == 0 && i > start && token.getLineNumber() > line) {
				return i;
			}
			ETokenType type = token.getType();
			if (type == ETokenType.LPAREN || type == ETokenType.LBRACK || type == ETokenType.LBRACE) {
				depth++;
			} else if ((type == ETokenType.RPAREN || type == ETokenType.RBRACK || type == ETokenType.RBRACE)
					&& depth > 0) {
				depth--;
			}
			// a multi-line literal moves the line on
			line = Math.max(line, token.getLineNumber() + (int) token.getText().chars().filter(c -> c == '\n').count());
			if (depth == 0 && type == ETokenType.SEMICOLON) {
				return i + 1;
			}
			i++;
		}
		return i;
	}

	/** Creates the entity for the logical line [start, end). */
	private ShallowEntity createEntity(int start, int end) {
		String first = text(start);
		if ("def".equals(first) || ("async".equals(first) && "def".equals(text(start + 1)))) {
			int nameIndex = "def".equals(first) ? start + 1 : start + 2;
			return leaf(EShallowEntityType.METHOD, "method", text(nameIndex), start, end, true);
		}
		if (type(start) == ETokenType.CLASS) {
			return leaf(EShallowEntityType.TYPE, "class", text(start + 1), start, end, true);
		}
		if ("import".equals(first) || type(start) == ETokenType.FROM) {
			return leaf(EShallowEntityType.META, "import", null, start, end, true);
		}
		if (type(start) == ETokenType.AT_OPERATOR) {
			return leaf(EShallowEntityType.META, "decorator", text(start + 1), start, end, true);
		}
		String subtype = COMPOUND_KEYWORDS.contains(first) || type(start) == ETokenType.ELSE
				|| type(start) == ETokenType.EXCEPT || type(start) == ETokenType.WITH ? first : "simple statement";
		return leaf(EShallowEntityType.STATEMENT, subtype, first, start, end, true);
	}
}
