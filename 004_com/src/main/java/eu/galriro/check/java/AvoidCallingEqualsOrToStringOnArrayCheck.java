package eu.galriro.check.java;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.typetracker.TypedVariable;

import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Checks if "equals()" and "toString()" are not called directly on an array and if they are implicitly not called on an
 * array
 */
@Check(name = "Calling equals()/toString() on array",
		description = AvoidCallingEqualsOrToStringOnArrayCheck.DESCRIPTION, groupName = "Correctness",
		defaultEnablement = EFindingEnablement.YELLOW,
		languages = { ELanguage.JAVA }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE,
				ECheckParameter.TYPE_RESOLUTION })
public class AvoidCallingEqualsOrToStringOnArrayCheck extends EntityCheckBase {

	protected static final String DESCRIPTION = "Calling `equals()` on an array does not check the contents of the array for equality, but its memory addresses. "
			+ "In the same way calling `toString()` on an array will not return the String representation of the content of the array, but the memory address. "
			+ "Therefore this is likely a bug. ";

	// Only these names produce a direct-call finding. Any other method called on an array is
	// ignored.
	private static final Set<String> INVALID_METHOD_CALLS_ON_ARRAY = CollectionUtils.asUnmodifiableHashSet("equals",
			"toString");

	// Using an array through these names, an index or a comparison counts as using the array
	// itself rather than concatenating it; see isSingleElement.
	private static final Set<String> VALID_METHOD_CALLS_ON_ARRAY = CollectionUtils.asUnmodifiableHashSet("length",
			"getClass", "hashCode", "iterator");

	// Names whose result is taken to be an array. A call only counts when its receiver also passes
	// the Throwable, Arrays or enum test.
	private static final Set<String> METHODS_WITH_RETURNTYPE_ARRAY = CollectionUtils.asUnmodifiableHashSet("copyOf",
			"copyOfRange", "getStackTrace", "values");

	// Matched as suffixes, so "IOException" and "StackOverflowError" also count.
	private static final Set<String> TYPE_NAMES = CollectionUtils.asUnmodifiableHashSet("Throwable", "Exception",
			"Error");

	private static final String CLASS_REFERENCE = "Arrays";

	private static final Set<ETokenType> EQUALITY_AND_RELATIONAL_OPERATORS = CollectionUtils.asUnmodifiableHashSet(
			ETokenType.EQEQ, ETokenType.NOTEQ, ETokenType.GT, ETokenType.LT, ETokenType.GTEQ, ETokenType.LTEQ);

	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT";
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		ScopedTypeLookup typeLookup = context.getTypeResolution().getTypeLookup(entity);
		List<IToken> tokens = entity.ownStartTokens();

		checkForDirectCallOnVariableNameOrMember(typeLookup, tokens);
		checkForDirectCallOnMethod(tokens);
		// Implicit toString is only looked for when the statement contains both a string literal
		// and "+".
		if (isImplicitCallOfToString(tokens)) {
			processImplicitCallOfToString(typeLookup, tokens);
		}
	}

	/**
	 * Checks if "equals()" or "toString()" is directly called on a variable or member.
	 * 
	 * @param typeLookup
	 *            lookup for more information about a variable
	 * @param tokens
	 *            tokens for checking the sequence ID DOT ID LPAREN
	 * @throws CheckException
	 *             if an error occurred during the check
	 */
	private void checkForDirectCallOnVariableNameOrMember(ScopedTypeLookup typeLookup, List<IToken> tokens)
			throws CheckException {
		// Each index points at the receiver, and index + 2 is the called method. For
		// "a.equals(b)", index 0 gives "a" and 2 gives "equals".
		List<Integer> indices = TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0, ETokenType.IDENTIFIER,
				ETokenType.DOT, ETokenType.IDENTIFIER, ETokenType.LPAREN);
		for (int index : indices) {
			IToken variableNameOrMember = tokens.get(index);
			IToken methodInvocationToken = tokens.get(index + 2);

			if (INVALID_METHOD_CALLS_ON_ARRAY.contains(methodInvocationToken.getText())) {
				processVariableNameOrMemberForDirectCall(typeLookup, variableNameOrMember, methodInvocationToken);
			}
		}
	}

	/**
	 * Processes the the direct call of "equals()" or "toString()" on a variable or member to create a finding if it is
	 * of array type.
	 * 
	 * @param typeLookup
	 *            lookup for more information about a variable
	 * @param variableNameOrMember
	 *            variable or member on which the check is applied upon
	 * @param methodInvocationToken
	 *            token for called method to create a finding on
	 * @throws CheckException
	 *             if an error occurred during the check
	 */
	private void processVariableNameOrMemberForDirectCall(ScopedTypeLookup typeLookup, IToken variableNameOrMember,
			IToken methodInvocationToken) throws CheckException {
		TypedVariable typedVariable = typeLookup.getTypeInfo(variableNameOrMember.getText());
		// Arrays are recognised only by a declared type ending in "[]". A name the lookup cannot
		// resolve never yields a finding.
		if (typedVariable != null && typedVariable.getTypeName().endsWith("[]")) {
			createFinding("Direct call of `" + methodInvocationToken.getText() + "()` on array is likely a bug.",
					methodInvocationToken);
		}
	}

	/**
	 * Checks if "equals()" or "toString()" is directly called on a method.
	 * 
	 * In the end it doesn't matter if we have a sequence of DOT IDENTIFIER LPAREN, so if we create a finding on
	 * "equals()" or "toString()" is the same to setting the finding on the next "equals()" or "toString()".
	 * 
	 * <p>
	 * For e.g.
	 * 
	 * <pre>
	 * Arrays.asList(array).toString();
	 * </pre>
	 * 
	 * we would have to remove the first "toString()" for getting the finding only in the last "toString()", because
	 * toString should only be implicitly called on array, which is not given right there, because "Arrays.asList" is a
	 * List.
	 * 
	 * <pre>
	 * Arrays.asList(array).toString();
	 *                      ^^^^^^^^
	 * </pre>
	 * 
	 * @param tokens
	 *            all tokens inside of the entity
	 * @throws CheckException
	 *             if an error occurred during the check
	 */
	private void checkForDirectCallOnMethod(List<IToken> tokens) throws CheckException {
		// Searching from 1 guarantees that index - 1, the receiver before the dot, exists. index +
		// 1 is the method name.
		List<Integer> indices = TokenStreamUtils.firstTokenOfTypeSequences(tokens, 1, ETokenType.DOT,
				ETokenType.IDENTIFIER, ETokenType.LPAREN);
		for (int index : indices) {
			IToken methodInvocationToken = tokens.get(index + 1);

			if (METHODS_WITH_RETURNTYPE_ARRAY.contains(methodInvocationToken.getText())
					&& !isSurroundedWithToStringOrModified(tokens, index - 1)) {
				IToken classReferenceOrTypeName = tokens.get(index - 1);

				// The next DOT IDENTIFIER LPAREN after the array-returning method. In
				// Arrays.copyOf(a, 2).equals(b) that is ".equals(". It only counts when it directly
				// follows the ")" of the array-returning call.
				int indexOfSucceedingMethodCall = TokenStreamUtils.firstTokenOfTypeSequence(tokens, index + 1,
						ETokenType.DOT, ETokenType.IDENTIFIER, ETokenType.LPAREN);
				IToken succeedingMethodInvocationToken = tokens.get(indexOfSucceedingMethodCall + 1);
				int closingParenthesisIndex = TokenStreamUtils.findMatchingClosingToken(tokens, index + 3,
						ETokenType.LPAREN, ETokenType.RPAREN);

				if (indexOfSucceedingMethodCall == closingParenthesisIndex + 1
						&& INVALID_METHOD_CALLS_ON_ARRAY.contains(succeedingMethodInvocationToken.getText())) {
					processMethodCallForDirectCall(methodInvocationToken, succeedingMethodInvocationToken,
							classReferenceOrTypeName);
				}
			}
		}
	}

	/**
	 * Processes the the direct call of "equals()" or "toString()" on a method to create a finding if it is of array
	 * type.
	 * 
	 * @param methodInvocationToken
	 *            token for called method invocation
	 * @param succeedingMethodInvocationToken
	 *            token for the succeeding method invocation to create a finding on
	 * @param classReferenceOrTypeName
	 *            class reference or type name on which the check is applied upon
	 * @throws CheckException
	 *             if an error occurred during the check
	 */
	private void processMethodCallForDirectCall(IToken methodInvocationToken, IToken succeedingMethodInvocationToken,
			IToken classReferenceOrTypeName) throws CheckException {
		// The receiver token must pass one of three tests. The method name has already been
		// checked against METHODS_WITH_RETURNTYPE_ARRAY.
		if (isOfTypeThrowableOrSubclass(classReferenceOrTypeName.getText())
				|| isStaticArraysCall(classReferenceOrTypeName.getText())
				|| isEnum(classReferenceOrTypeName.getText())) {
			createFinding("Direct call of `" + succeedingMethodInvocationToken.getText()
					+ "()` on array returned by call to '" + classReferenceOrTypeName.getText() + "."
					+ methodInvocationToken.getText() + "()' is likely a bug.", succeedingMethodInvocationToken);
		}
	}

	/**
	 * Returns true if the given type ends with one of the types of {@link AvoidCallingEqualsOrToStringOnArrayCheck#TYPE_NAMES}.
	 */
	private static boolean isOfTypeThrowableOrSubclass(String typeName) {
		for (String keyword : TYPE_NAMES) {
			if (typeName.endsWith(keyword)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true if the given typeName equals {@value AvoidCallingEqualsOrToStringOnArrayCheck#CLASS_REFERENCE}.
	 */
	private static boolean isStaticArraysCall(String typeName) {
		return typeName.equals(CLASS_REFERENCE);
	}

	/**
	 * Returns true if the given typeName has an upper-case second character, which indicates that it is an enum.
	 */
	private static boolean isEnum(String typeName) {
		// This is based on naming only. "ETokenType" counts and "Color" does not. Any all-caps
		// name also counts, and one-character names never do.
		return typeName.length() > 1 && Character.isUpperCase(typeName.charAt(1));
	}

	/**
	 * Processes the the implicit call of "toString()" on a variable or member, or a method call to create a finding if
	 * it is of array type
	 * 
	 * @param typeLookup
	 *            lookup for more information about a variable
	 * @param tokens
	 *            tokens inside of the entity
	 * @throws CheckException
	 *             if an error occurred during the check
	 */
	private void processImplicitCallOfToString(ScopedTypeLookup typeLookup, List<IToken> tokens) throws CheckException {
		// "=" is checked before "return", so in "return x = ..." only the part after "=" is used.
		// "==" is a separate token type and does not count. Without either, the tokens from the
		// first "(" are treated as call arguments.
		if (TokenStreamUtils.contains(tokens, ETokenType.EQ)) {
			List<IToken> tokensAfterEq = TokenStreamUtils.tokensBetween(tokens, ETokenType.EQ, ETokenType.SEMICOLON);
			checksForUseOfMethod(typeLookup, tokensAfterEq);
		} else if (TokenStreamUtils.contains(tokens, ETokenType.RETURN)) {
			List<IToken> tokensAfterReturn = TokenStreamUtils.tokensBetween(tokens, ETokenType.RETURN,
					ETokenType.SEMICOLON);
			checksForUseOfMethod(typeLookup, tokensAfterReturn);
		} else {
			List<IToken> methodParameterTokens = TokenStreamUtils.tokensBetween(tokens, ETokenType.LPAREN,
					ETokenType.SEMICOLON);
			checkParametersOfMethod(typeLookup, methodParameterTokens);
		}
	}

	/**
	 * Checks for using a method of a class, which is invoked between "=" or "return" and the next ";" or "(" and ";"
	 * 
	 * @param typeLookup
	 *            lookup for more information about a variable
	 * @param tokensAfterEqualsOrReturn
	 *            tokens inside of the entity, which are between "=" something and ";" or "return" something and ";"
	 * @throws CheckException
	 *             if an error occurred during the check
	 */
	private void checksForUseOfMethod(ScopedTypeLookup typeLookup, List<IToken> tokensAfterEqualsOrReturn)
			throws CheckException {
		// Each index marks an identifier directly followed by "(", such as a call or constructor
		// name. Its arguments start at index + 2.
		List<Integer> indices = TokenStreamUtils.firstTokenOfTypeSequences(tokensAfterEqualsOrReturn, 0,
				ETokenType.IDENTIFIER, ETokenType.LPAREN);
		boolean isNoMethodCall = false;
		// Starting at 0 makes the first search begin at the start of the expression. Later
		// searches begin at the previous call's ")".
		int lastIndex = 0;
		for (int i = 0; i < indices.size(); i++) {

			// The search starts right after the "(", so the result is the index of its ")". For
			// "foo(a, b)" at 0 the arguments are the sublist from 2 to 5, "a , b".
			int matchingClosingToken = TokenStreamUtils.findMatchingClosingToken(tokensAfterEqualsOrReturn,
					indices.get(i) + 2, ETokenType.LPAREN, ETokenType.RPAREN);

			// If a String literal was found it isn't a call of a method and the check can be broken
			// If the method above has a PLUS + STRING_LITERAL next, it isn't called on an array but on a synthetic
			// array, which is why we dont want to create a finding
			// e.g. new Object[] { argument.toString() } + "}"
			// second part is only checked if current token isn't the first, since it could be a small expression
			if (TokenStreamUtils.containsSequence(tokensAfterEqualsOrReturn, lastIndex, indices.get(i),
					ETokenType.STRING_LITERAL, ETokenType.PLUS) || (i < indices.size() - 1 && i != 0
							&& TokenStreamUtils.containsSequence(tokensAfterEqualsOrReturn, matchingClosingToken,
									indices.get(i + 1), ETokenType.PLUS, ETokenType.STRING_LITERAL))) {
				// Breaking skips the argument checks for all later calls and hands the whole
				// expression to the fallback below.
				isNoMethodCall = true;
				break;
			}

			List<IToken> methodParameterTokens = tokensAfterEqualsOrReturn.subList(indices.get(i) + 2,
					matchingClosingToken);
			checkParametersOfMethod(typeLookup, methodParameterTokens);
			// Update the index for the next contains check
			lastIndex = matchingClosingToken;
		}
		// When no call was found or the loop broke, the whole expression is scanned. Otherwise
		// only the arguments of each call were checked.
		if (isNoMethodCall || indices.isEmpty()) {
			processVariableNameOrMemberForImplicitCall(typeLookup, tokensAfterEqualsOrReturn);
			processMethodCallForImplicitCall(typeLookup, tokensAfterEqualsOrReturn);
		}
	}

	/**
	 * Processes every method of a class, which is used within a method invocation, to check if it is implicitly called
	 * on an array
	 * 
	 * @param typeLookup
	 *            lookup for more information about a variable
	 * @param tokens
	 *            tokens inside of the entity, which are between "(" and ";"
	 * @throws CheckException
	 *             if an error occurred during the check
	 */
	private void checkParametersOfMethod(ScopedTypeLookup typeLookup, List<IToken> tokens) throws CheckException {
		// Each comma-separated piece is checked on its own, and only if it has its own string
		// literal and "+".
		List<List<IToken>> splittedTokensWithinMethod = TokenStreamUtils.split(tokens, ETokenType.COMMA);
		for (List<IToken> currentList : splittedTokensWithinMethod) {
			if (isImplicitCallOfToString(currentList)) {
				processVariableNameOrMemberForImplicitCall(typeLookup, currentList);
				processMethodCallForImplicitCall(typeLookup, currentList);
			}
		}
	}

	/**
	 * Processes the the implicit call of "toString()" on a variable or member to create a finding if it is of array
	 * type.
	 * 
	 * @param typeLookup
	 *            lookup for more information about a variable
	 * @param tokens
	 *            tokens inside of the entity, which are between "=" or "return" and ";"
	 * @throws CheckException
	 *             if an error occurred during the check
	 */
	private void processVariableNameOrMemberForImplicitCall(ScopedTypeLookup typeLookup, List<IToken> tokens)
			throws CheckException {

		// Every token is looked up by its text, literals and keywords included. Only tokens that
		// resolve to a variable are considered.
		for (int i = 0; i < tokens.size(); i++) {
			TypedVariable typedVariable = typeLookup.getTypeInfo(tokens.get(i).getText());

			if (typedVariable != null) {
				// Reported only when the array is not placed right after "name(" and is not used
				// via length, an index, a comparison or similar.
				if (typedVariable.getTypeName().endsWith("[]")
						&& (!isSurroundedWithToStringOrModified(tokens, i) || i == 0)
						&& (!isSingleElement(tokens, i) || i == tokens.size() - 1)) {
					createFinding("Implicit call to `toString()` on array `" + typedVariable.getVariableName()
							+ "` is likely a bug.", tokens.get(i));
				}
			}
		}
	}

	/**
	 * Checks if an array consists only of a single element based on the following token.
	 * 
	 * @param tokens
	 *            Tokens where the entity is located
	 * @param i
	 *            Index of the current token
	 * @return Returns true, if an array consists of one element
	 */
	private static boolean isSingleElement(List<IToken> tokens, int i) {
		// When tokens i+1 to i+3 look like ".m(", i jumps to that call's ")" so the test below
		// looks past the call. For "E.values().length" it moves to the ")" and then finds "length"
		// two tokens on. Reassigning i affects only this method.
		if (i + 4 < tokens.size() - 1 && i + 4 > 0 && tokens.get((i + 4) - 1).getType() == ETokenType.LPAREN) {
			int matchingClosingToken = TokenStreamUtils.findMatchingClosingToken(tokens, i + 4, ETokenType.LPAREN,
					ETokenType.RPAREN);
			i = matchingClosingToken;
		}
		// Examples are "arr.length", "arr.toString()" and "arr == other".
		if (i < tokens.size() - 2 && (VALID_METHOD_CALLS_ON_ARRAY.contains(tokens.get(i + 2).getText())
				|| tokens.get(i + 2).getText().equals("toString")
				|| EQUALITY_AND_RELATIONAL_OPERATORS.contains(tokens.get(i + 1).getType()))) {
			return true;
		}
		// "arr[0]" uses one element, not the array.
		if (i < tokens.size() - 1 && tokens.get(i + 1).getType() == ETokenType.LBRACK) {
			return true;
		}
		return false;
	}

	/**
	 * Checks if an array is surrounded with `toString` or the Enum was modified
	 * 
	 * @param tokens
	 *            Tokens, where the entity is located
	 * @param i
	 *            The current token
	 * @return Returns true, if either `toString` was used or `Enum` was modified
	 */
	private static boolean isSurroundedWithToStringOrModified(List<IToken> tokens, int i) {
		// Needs i > 1 because it reads i - 2. It is true when the two tokens before i are an
		// identifier and "(", as for arr in "Arrays.toString(arr", or when the token two before i
		// is an array-returning method name.
		if (i > 1 && (TokenStreamUtils.containsSequence(tokens, i - 2, i, ETokenType.IDENTIFIER, ETokenType.LPAREN)
				|| METHODS_WITH_RETURNTYPE_ARRAY.contains(tokens.get(i - 2).getText()))) {
			return true;
		}
		return false;
	}

	/**
	 * Processes every method of a class to check if it is implicitly called on an array
	 * 
	 * @param typeLookup
	 *            lookup for more information about a variable
	 * @param tokens
	 *            tokens inside of the entity, which are between "=" or "return" and ";"
	 * @throws CheckException
	 *             if an error occurred during the check
	 */
	private void processMethodCallForImplicitCall(ScopedTypeLookup typeLookup, List<IToken> tokens)
			throws CheckException {
		// Stops two short of the end because the method name is read at i + 2.
		for (int i = 0; i < tokens.size() - 2; i++) {
			IToken variableNameOrMember = tokens.get(i);
			IToken methodInvocationToken = tokens.get(i + 2);
			TypedVariable typedVariable = typeLookup.getTypeInfo(variableNameOrMember.getText());

			String typeName;
			if (typedVariable != null) {
				typeName = typedVariable.getTypeName();
			} else {
				// An unresolved name is used as written, so a class name such as "Arrays" can
				// still match CLASS_REFERENCE.
				typeName = variableNameOrMember.getText();
			}

			// The receiver must pass the Throwable, Arrays or enum test, the name at i + 2 must be
			// array-returning, and that name must not resolve to a variable.
			if ((isOfTypeThrowableOrSubclass(typeName) || isStaticArraysCall(typeName) || isEnum(typeName))
					&& (METHODS_WITH_RETURNTYPE_ARRAY.contains(methodInvocationToken.getText())
							// The methodName is not in the typeLookup, because it isn't a variable
							&& isMethod(typeLookup, methodInvocationToken))) {

				// isSurroundedWithToStringOrModified is only checked if the current token isn't the first
				if ((!isSurroundedWithToStringOrModified(tokens, i) || i == 0)
						&& (!isSingleElement(tokens, i) || i == tokens.size() - 1)) {
					createFinding("Implicit call to `toString()` on array returned by call to '"
							+ variableNameOrMember.getText() + "." + methodInvocationToken.getText()
							+ "()' is likely a bug.", methodInvocationToken);
				}
			}
		}
	}

	/**
	 * Checks if an element is a method. If getInfo isn't null, it is a variable and therefore not a method.
	 * 
	 * @param typeLookup
	 *            lookup for more information about a variable
	 * @param methodInvocationTokenText
	 *            the IToken which is checked
	 * @return Returns true, if the `methodInvocationToken` is a method. Otherwise false
	 */
	private static boolean isMethod(ScopedTypeLookup typeLookup, IToken methodInvocationTokenText) {
		// Any name the lookup resolves to a variable is not taken as a method, whatever follows
		// it.
		TypedVariable typedVariable = typeLookup.getTypeInfo(methodInvocationTokenText.getText());
		return typedVariable == null;
	}

	/**
	 * Checks if "toString()" is implicit called.
	 * 
	 * @param tokens
	 *            tokens against which the check is applied
	 * @return returns true if the "+" and the stringliteral were found somewhere in the tokens. Returns false if no
	 *         stringliteral or no "+" was found in the tokens
	 */
	private static boolean isImplicitCallOfToString(List<IToken> tokens) {
		// Both only have to appear somewhere, in any order and not next to each other, so numeric
		// addition beside an unrelated literal also counts.
		boolean hasStringLiteral = false;
		boolean hasPlus = false;
		for (IToken token : tokens) {
			if (token.getType() == ETokenType.STRING_LITERAL) {
				hasStringLiteral = true;
			} else if (token.getType() == ETokenType.PLUS) {
				hasPlus = true;
			}
			// If both were found we don't need to search the entity anymore for the symbols
			if (hasPlus && hasStringLiteral) {
				break;
			}
		}
		return hasPlus && hasStringLiteral;
	}
}
