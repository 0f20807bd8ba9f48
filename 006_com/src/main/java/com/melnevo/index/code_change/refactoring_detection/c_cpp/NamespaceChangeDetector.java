/*
 * Decides whether a difference between an old and a new token stream is a known method-call
 * refactoring. process first checks that both streams show an identifier-led call at the current
 * or previous position. It then builds an ID for each call with getMethodCall, which uses
 * getParameterCount, and looks the old/new pair up in the mappings passed to the constructor. An
 * unlisted pair is a real change; a listed pair whose tokens then agree up to an opening
 * parenthesis is a refactoring.
 */
package com.melnevo.index.code_change.refactoring_detection.c_cpp;

import com.melnevo.index.code_change.refactoring_detection.ELocalRefactoringDetectionResult;
import com.melnevo.index.code_change.refactoring_detection.ILocalRefactoringDetector;
import com.melnevo.index.code_change.refactoring_detection.ParallelTokenListIterator;
import com.melnevo.index.code_change.refactoring_detection.TypeAwareTokenListIterator;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.EnumSet;

import org.solmerio.engine.sourcecode.pattern.TokenTypePattern;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Detects changes in method invocations, e.g. Foo::foo() has changed to Bar::foo()
 */
public class NamespaceChangeDetector implements ILocalRefactoringDetector {

	/**
	 * Matches an identifier, any number of scope-plus-identifier repetitions, then an opening
	 * parenthesis, such as Foo::Bar::foo(.
	 */
	private static final TokenTypePattern METHOD_CALL_PATTERN = new TokenTypePattern(
			"(<IDENTIFIER>(<SCOPE><IDENTIFIER>)*)<LPAREN>");

	/** List containing first: old ID, second: new ID */
	private PairList<String, String> methodIdMappings;

	public NamespaceChangeDetector(PairList<String, String> methodIdMapping) {
		this.methodIdMappings = methodIdMapping;
	}

	@Override
	public ELocalRefactoringDetectionResult process(ParallelTokenListIterator parallelTokenListIterator) {

		// Covers the case where the call pattern started one token earlier, so the ID must begin
		// with that previous token's text.
		boolean matchesAtPreviousPosition =
				parallelTokenListIterator.bothMatchTypeSequence(-1, ETokenType.IDENTIFIER)
						&& parallelTokenListIterator.bothMatchTypePattern(-1, METHOD_CALL_PATTERN);

		if (parallelTokenListIterator.bothMatchTypeSequence(0, ETokenType.IDENTIFIER) &&
				parallelTokenListIterator.bothMatchTypePattern(0, METHOD_CALL_PATTERN) || matchesAtPreviousPosition) {

			String oldMethodCall = getMethodCall(parallelTokenListIterator.getOldTokenListIterator(),
					matchesAtPreviousPosition);
			String newMethodCall = getMethodCall(parallelTokenListIterator.getNewTokenListIterator(),
					matchesAtPreviousPosition);

			// Null means a parameter count could not be found, for example when the parenthesis is
			// the last token.
			if (oldMethodCall == null || newMethodCall == null) {
				return ELocalRefactoringDetectionResult.NO_DECISION;
			}

			boolean found = false;

			// Only an exact old-to-new ID pair listed in the mappings counts.
			for (Pair<String, String> methodMapping : methodIdMappings) {
				if (methodMapping.getFirst().equals(oldMethodCall) &&
						methodMapping.getSecond().equals(newMethodCall)) {
					found = true;
					break;
				}
			}

			if (!found) {
				return ELocalRefactoringDetectionResult.REAL_CHANGE;
			}

			// Check if remaining tokens are equal until opening parenthesis '('
			while (parallelTokenListIterator.hasMoreTokens() && parallelTokenListIterator.tokenNameAndTypesEqual()) {
				if (parallelTokenListIterator.bothMatchTypeSequence(0, ETokenType.LPAREN)) {
					return ELocalRefactoringDetectionResult.REFACTORING;
				}
				parallelTokenListIterator.next();
			}
		}

		return ELocalRefactoringDetectionResult.NO_DECISION;
	}

	/** Method ID looks like this: ${Identifier}#...#${Identifier}#${ParameterCount} */
	private static String getMethodCall(TypeAwareTokenListIterator tokenListIterator, boolean includePreviousToken) {
		StringBuilder builder = new StringBuilder();

		if (includePreviousToken) {
			builder.append(tokenListIterator.getToken(tokenListIterator.getTokenPos() - 1).getText());
		} else {
			builder.append(tokenListIterator.getCurrentToken().getText());
		}

		IToken token = tokenListIterator.getCurrentToken();

		// Example: for Foo :: foo ( a , b ), the loop collects Foo and foo, skips the scope token,
		// stops at the parenthesis, and the result becomes Foo#foo#2.
		while (token.getType() != ETokenType.LPAREN && tokenListIterator.hasCurrentToken()) {
			tokenListIterator.incTokenPos(1);
			token = tokenListIterator.getCurrentToken();

			if (token.getType() == ETokenType.IDENTIFIER) {
				builder.append('#');
				builder.append(token.getText());
			}
		}

		builder.append('#');
		int parameterCount = getParameterCount(tokenListIterator);

		if (parameterCount == -1) {
			return null;
		}

		builder.append(parameterCount);

		return builder.toString();
	}

	private static int getParameterCount(TypeAwareTokenListIterator tokenListIterator) {

		// Entered with the position on the opening parenthesis; if that is the last token, no
		// argument list can follow.
		if (tokenListIterator.getTokenPos() >= tokenListIterator.size() - 1) {
			return -1;
		}

		if (tokenListIterator.getToken(tokenListIterator.getTokenPos() + 1).getType() == ETokenType.RPAREN) {
			return 0;
		}

		int parameterStart = tokenListIterator.getTokenPos();
		int parameters = 1;
		int nestingCounter = 0;

		while (tokenListIterator.hasCurrentToken()) {
			IToken token = tokenListIterator.getCurrentToken();

			// All three bracket kinds affect depth, so commas inside braces or brackets are not
			// counted as argument separators.
			if (EnumSet.of(ETokenType.LPAREN, ETokenType.LBRACE, ETokenType.LBRACK).contains(token.getType())) {
				nestingCounter++;
			} else if (EnumSet.of(ETokenType.RPAREN, ETokenType.RBRACE, ETokenType.RBRACK).contains(token.getType())) {
				nestingCounter--;
			}

			if (nestingCounter == 0 && token.getType() == ETokenType.RPAREN) {
				break;
			}
			// Only depth-1 commas separate this call's arguments: foo(a, g(b, c)) counts 2,
			// because the comma inside g sits at depth 2.
			if (nestingCounter == 1 && token.getType() == ETokenType.COMMA) {
				parameters++;
			}
			tokenListIterator.incTokenPos(1);
		}

		// Rewinds to the opening parenthesis so the scan leaves the iterator position as
		// getMethodCall left it.
		tokenListIterator.setTokenPos(parameterStart);

		return parameters;
	}
}
