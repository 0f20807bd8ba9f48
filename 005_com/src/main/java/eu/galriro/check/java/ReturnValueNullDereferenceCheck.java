package eu.galriro.check.java;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Java return value null dereference check.
 */
@Check(name = "Return value null dereferencing", description = "Return values of methods that return null should not be used without null check.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.RED, languages = { ELanguage.JAVA }, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class ReturnValueNullDereferenceCheck extends CheckImplementationBase {

	@Override
	public void execute() throws CheckException {
		// Every method entity in the file, including overloads that share a name; later steps
		// match methods only by name, so overloads are treated as one.
		List<ShallowEntity> methodEntities = select("//METHOD");

		/*
		 * determine those methods that definitely return null (e.g. contain a return null statement)
		 */
		Set<ShallowEntity> methodsReturningNull = new IdentityHashSet<>();
		// Only a literal "return null;" counts here; methods that return null through another call
		// are added in the propagation below.
		for (ShallowEntity method : methodEntities) {
			if (isMethodReturningNull(method)) {
				methodsReturningNull.add(method);
			}
		}

		// calculate "reverse" call-return-relations
		// e.g. a method bar containing return foo(); creates a relation foo --> bar
		ListMap<String, ShallowEntity> reverseCallReturnRelations = getReverseCallReturnRelations(methodEntities);

		// propagate methods that return null
		// (i.e. those methods that only return the return value of another method that can return null)
		Deque<ShallowEntity> nullReturningMethodsToBePropagated = new ArrayDeque<>(methodsReturningNull);
		// Worklist propagation: a method is queued only when add() reports it new, so each method
		// is processed at most once and recursive return chains still terminate.
		while (!nullReturningMethodsToBePropagated.isEmpty()) {
			ShallowEntity method = nullReturningMethodsToBePropagated.pollFirst();

			// Looked up by name, so returning a call to any method with that name marks the caller
			// as returning null.
			for (ShallowEntity newMethodReturningNull : reverseCallReturnRelations
					.getCollectionOrElse(method.getName(), Collections.emptyList())) {
				if (methodsReturningNull.add(newMethodReturningNull)) {
					nullReturningMethodsToBePropagated.addLast(newMethodReturningNull);
				}

			}
		}

		// analyze all method calls in all methods
		for (ShallowEntity method : methodEntities) {
			// Findings match call sites by name only, so any call to a method sharing a name with
			// a null-returning one is reported.
			analyzeCallsInMethod(method, methodsReturningNull.stream().map(ShallowEntity::getName).collect(Collectors.toSet()));
		}

	}

	/** Returns true if the given method contains a return null statement. */
	private static boolean isMethodReturningNull(ShallowEntity method) {
		List<IToken> tokens = method.includedTokens();
		// Needs exactly the tokens RETURN, NULL_LITERAL, SEMICOLON in a row; "return (null);" or a
		// null-valued variable is not detected.
		return TokenStreamUtils.containsSequence(tokens, 0, tokens.size(), ETokenType.RETURN,
				ETokenType.NULL_LITERAL, ETokenType.SEMICOLON);
	}

	/**
	 * Returns a mapping of method name to method entities that have a given
	 * method directly called in a return statement.
	 * <p>
	 * An example for such a call: {@code return fillInTabDetails();} within a
	 * method {@code architecture}. A method-call return relation of
	 * {@code fillInTabDetails --> architecture} is added to the returned ListMap.
	 * <p>
	 * We only check the methods called directly in a return statement, e.g.
	 * {@code return foo(this.lambda())} will only add relation for foo and not for lambda.
	 */
	private static ListMap<String, ShallowEntity> getReverseCallReturnRelations(List<ShallowEntity> methodEntities) {
		ListMap<String, ShallowEntity> reverseCallRelation = new ListMap<>();

		// Relations are only recorded for callees whose name is declared among the analyzed
		// methods.
		Set<String> methodNames = new HashSet<>(CollectionUtils.map(methodEntities, ShallowEntity::getName));
		for (ShallowEntity method : methodEntities) {
			List<IToken> tokens = method.includedTokens();

			for (int expressionStartIndex : TokenStreamUtils.findAll(tokens, EnumSet.of(ETokenType.RETURN))) {

				// Only returns whose expression starts with an unqualified call qualify; "return
				// this.foo();" is skipped.
				if (!TokenStreamUtils.hasTokenTypeSequence(tokens, expressionStartIndex,
						ETokenType.RETURN, ETokenType.IDENTIFIER, ETokenType.LPAREN)) {
					continue;
				}
				// The call must be directly followed by ';', so "return foo(x);" adds foo ->
				// method, while "return foo().bar();" or "return foo() + 1;" add nothing.
				int closingParenthesisIndex = findCallClosingParenthesesIfContinuesWith(methodNames, ETokenType.SEMICOLON,
						tokens, expressionStartIndex + 1);
				if (closingParenthesisIndex != -1) {
					reverseCallRelation.add(tokens.get(expressionStartIndex + 1).getText(), method);
				}

			}
		}

		return reverseCallRelation;
	}

	/** Analyzes method calls in expressions in the method. Reports findings for calls of methods that may return null whose result is dereferenced directly. */
	private void analyzeCallsInMethod(ShallowEntity method, Set<String> methodsReturningNull) throws CheckException {
		List<IToken> tokens = method.includedTokens();

		// find all expression start points: right behind a RBRACE, LBRACE, LPAREN, SEMICOLON or COMMA
		List<Integer> expressionStartIndices = CollectionUtils.map(
				TokenStreamUtils.findAll(tokens, EnumSet.of(ETokenType.RBRACE, ETokenType.LBRACE, ETokenType.LPAREN,
						ETokenType.SEMICOLON, ETokenType.COMMA)),
				i -> i + 1);
		// A delimiter that is the last token yields an index equal to tokens.size(), which has no
		// expression behind it.
		expressionStartIndices = CollectionUtils.filter(expressionStartIndices, index -> index < tokens.size());

		// analyze each expression for null-valued method calls
		for (int expressionStartIndex : expressionStartIndices) {
			// Only unqualified calls right after one of these delimiters are seen; a call after
			// '=' or a qualifier like "this." is not inspected.
			int closingParenIndex = findCallClosingParenthesesIfContinuesWith(methodsReturningNull,
					ETokenType.DOT, tokens, expressionStartIndex);
			if (closingParenIndex != -1) {
				// valid method call found -> report finding
				createFinding("Called method " + tokens.get(expressionStartIndex).getText() + " can return null.",
						tokens.get(expressionStartIndex),
						tokens.get(closingParenIndex + 1));
			}
		}
	}

	/**
	 * Returns the index of the closing parenthesis of a call to one of the given
	 * targetMethods that starts with the method name at the given
	 * expressionStartIndex and is directly followed by a token of the given
	 * continuingTokenType (e.g. DOT). Returns -1 otherwise.
	 */
	private static int findCallClosingParenthesesIfContinuesWith(Set<String> targetMethods, ETokenType continuingTokenType,
			List<IToken> tokens, int expressionStartIndex) {
		if (!TokenStreamUtils.hasTokenTypeSequence(tokens, expressionStartIndex,
				ETokenType.IDENTIFIER, ETokenType.LPAREN)
				|| !targetMethods.contains(tokens.get(expressionStartIndex).getText())) {
			return -1;
		}
		// The search starts after the LPAREN and counts nested parentheses, so foo(bar()) yields
		// the outer RPAREN. Its result is relative to the sublist: with the name at 5 and LPAREN
		// at 6, a sublist index of 0 maps to 7.
		int closingParenIndex = TokenStreamUtils.findFirstTopLevel(
				tokens.subList(expressionStartIndex + 2, tokens.size()), ETokenType.RPAREN,
				Collections.singletonList(ETokenType.LPAREN),
				Collections.singletonList(ETokenType.RPAREN)) + expressionStartIndex + 2;

		// the call has to be directly followed by the continuing token
		if (closingParenIndex == -1 || !tokens.get(closingParenIndex + 1).getType().equals(continuingTokenType)) {
			return -1;
		}

		return closingParenIndex;
	}
}
