/*
 * Reports primitive statements that contain a comma at nesting depth zero, taken as a sign of
 * several declarations in one statement. Opening brackets push their expected closer onto a stack,
 * so commas inside parentheses, braces, square brackets or angle brackets are ignored, and each
 * statement gets at most one finding.
 */
package eu.galriro.check.formatting;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

import java.util.EnumMap;
import java.util.Map;
import java.util.Stack;

/**
 * Reports statements with multiple declarations.
 */
@Check(name = "Multiple declarations in same statement", description = "Multiple variable declarations in the same statement can confuse the reader as different concepts are mixed in one statement.", groupName = "Formatting", defaultEnablement = EFindingEnablement.YELLOW, languages = { ELanguage.JAVA, ELanguage.CPP, ELanguage.CS,
		ELanguage.JAVASCRIPT }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class MultipleDeclarationsInStatementCheck extends CheckImplementationBase {

	/** Map of open and correlating close braces. */
	private static final Map<ETokenType, ETokenType> BRACES = new EnumMap<>(ETokenType.class);
	static {
		BRACES.put(ETokenType.LPAREN, ETokenType.RPAREN);
		BRACES.put(ETokenType.LBRACE, ETokenType.RBRACE);
		BRACES.put(ETokenType.LBRACK, ETokenType.RBRACK);
		// `<` is treated as an opener so that commas in type arguments such as `Map<K, V>` are not
		// counted.
		BRACES.put(ETokenType.LT, ETokenType.GT);
	}

	@Override
	public void execute() throws CheckException {
		for (ShallowEntity statement : ShallowParsingUtils.listPrimitiveStatements(context.getAbstractSyntaxTree(ECodeViewOption.FILTERED))) {
			analyzeStatement(statement);
		}
	}

	/** Analyzes a statement. */
	private void analyzeStatement(ShallowEntity statement) throws CheckException {
		if (statement.includedTokens().size() <= 1) {
			// with 0 or 1 tokens a comma cannot be reported anyway
			return;
		}

		// A C++ statement whose first or second token is a comma is skipped without a finding.
		if (TokenStreamUtils.getLanguage(statement.includedTokens()) == ELanguage.CPP) {
			if (statement.includedTokens().get(0).getType() == ETokenType.COMMA || statement.includedTokens().get(1).getType() == ETokenType.COMMA) {
				// There is a leading comma or a statement with two consecutive commas
				// in C. Statements starting with leading commas or two consecutive
				// commas will be skipped.
				return;
			}
		}

		// The stack holds the closer expected for each open bracket; for `f(a, b), c;` the comma
		// after `a` sits under `)` and is ignored, while the comma after `)` is at depth zero.
		Stack<ETokenType> nestingStack = new Stack<>();
		for (IToken token : statement.includedTokens()) {
			ETokenType tokenType = token.getType();
			ETokenType closing = BRACES.get(tokenType);

			if (closing != null) {
				nestingStack.push(closing);
			} else if (nestingStack.isEmpty()) {
				// Reporting stops at the first top-level comma: `int a, b, c;` yields a single
				// finding.
				if (tokenType == ETokenType.COMMA) {
					createFinding("Multiple declarations in statement", statement);
					return;
				}
			} else if (nestingStack.peek() == tokenType) {
				nestingStack.pop();
			}
		}
	}
}
