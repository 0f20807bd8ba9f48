package eu.galriro.check.clike;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;
import eu.galriro.check.framework.util.CLikeLanguageFeatureParserBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Contains the common implementation for several languages.
 * 
 * NOTE: the parameters of the methods are only compared by their number and not by their types.
 */
public abstract class CLikeAvoidUnusedPrivateMethodsCheckBase extends CheckImplementationBase {

	/** Description of this check. */
	public static final String DESCRIPTION = "This check reports findings for private methods that are never called";

	/**
	 * Used to concatenate a method or variable with a type. If a method is called on a class, the class name and
	 * the method name are joined with this separator. If a variable has a declared type, the variable is added
	 * to a map with this separator.
	 */
	protected static final String SEPARATOR = "-";

	/** Used for parsing the code */
	protected CLikeLanguageFeatureParserBase languageFeatureParser;

	/** Constructor */
	public CLikeAvoidUnusedPrivateMethodsCheckBase(CLikeLanguageFeatureParserBase languageFeatureParser) {
		CCSMAssert.isNotNull(languageFeatureParser);
		this.languageFeatureParser = languageFeatureParser;
	}

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		Map<String, List<List<IToken>>> methodCallTokens = getMethodCallTokens();
		SetMap<String, Integer> methodCalls = getMethodAllCalls(methodCallTokens);
		List<ShallowEntity> methods = select(context.getRootEntity(ECodeViewOption.FILTERED),
				getXPathMethodSelectionString());
		for (ShallowEntity method : CollectionUtils.filter(methods, this::isMethodIncluded)) {
			String methodName = method.getName();
			List<String> outerClassNames = ShallowEntityTraversalUtils.getAllOuterClassNames(method);
			outerClassNames.add(method.getName());
			String fullName = String.join(SEPARATOR, outerClassNames);
			Set<Integer> callArities = methodCalls.getCollection(fullName);
			if (callArities != null && isCalled(method, callArities)) {
				continue;
			}
			createFindingOnFirstLine("Private method `" + methodName + "` is unused", method);
		}
	}

	/** Returns the xPath expression for the selection of methods. */
	private String getXPathMethodSelectionString() {
		StringBuilder selectionString = new StringBuilder("//TYPE");
		getTypeSelectorPredicate().ifPresent(predicate -> selectionString.append("[").append(predicate).append("]"));
		selectionString.append("/METHOD[not(subtype('").append("constructor").append("')) and modifiers('private')]");
		return selectionString.toString();
	}

	/**
	 * Returns a predicate that is optionally added to the xpath expression used to select the types in which the
	 * methods are defined.
	 */
	protected Optional<String> getTypeSelectorPredicate() {
		return Optional.empty();
	}

	/** Returns the tokens of all statements and attributes, grouped by the name of their enclosing classes. */
	private Map<String, List<List<IToken>>> getMethodCallTokens() throws CheckException {
		Map<String, List<List<IToken>>> tokens = new HashMap<>();
		for (ShallowEntity e : selectUnfilteredPreProcessed("//STATEMENT | //ATTRIBUTE")) {
			String className = String.join(SEPARATOR, ShallowEntityTraversalUtils.getAllOuterClassNames(e));
			List<IToken> includedTokens = e.includedTokens();
			tokens.putIfAbsent(className, new ArrayList<>());
			tokens.get(className).add(includedTokens);
		}
		getInterpolatedCalls(tokens);
		getConstructors(tokens);

		return tokens;
	}

	/** Creates a SetMap of the names of all the method calls with the number of call arguments */
	private SetMap<String, Integer> getMethodAllCalls(Map<String, List<List<IToken>>> statementsByClassName) {
		SetMap<String, Integer> methodCalls = new SetMap<>();
		statementsByClassName.forEach((className, tokens) -> {
			for (List<IToken> statementTokens : tokens) {
				extractMethodCallsFromStatement(className, statementTokens, methodCalls);
				getMethodReferences(className, statementTokens, methodCalls);
			}
		});
		return methodCalls;
	}

	/**
	 * Looks for distinct sequences of tokens (identifier, LPAREN) in the given statement's tokens, and for each
	 * sequence saves the class name of the called method and the method's name with the number of call arguments
	 * in the given SetMap methodCalls. For constructor calls, the methods called in a chain on the created object
	 * are saved with the class name of the created object instead.
	 */
	protected void extractMethodCallsFromStatement(String className, List<IToken> statementTokens,
			SetMap<String, Integer> methodCalls) {
		Set<Integer> checkedCalls = new HashSet<>();
		for (int methodCallIndex : TokenStreamUtils.firstTokenOfTypeSequences(statementTokens, 0,
				new ETokenType[] { ETokenType.IDENTIFIER, ETokenType.LPAREN })) {

			if (checkedCalls.contains(methodCallIndex)) {
				// Avoid counting the same call twice
				continue;
			}

			String methodName = statementTokens.get(methodCallIndex).getText();
			List<IToken> parameters = TokenStreamUtils.tokensBetweenWithNesting(statementTokens, methodCallIndex + 1,
					ETokenType.LPAREN, ETokenType.RPAREN);

			if (isClassInitialization(methodCallIndex, statementTokens)) {
				String initializedClassName = className + SEPARATOR + statementTokens.get(methodCallIndex).getText();
				int lastParenthesisIndex = getClosingParenthesisIndex(statementTokens, parameters, methodCallIndex);

				PairList<String, Integer> methodChainCallsWithArities = getMethodChainCallsWithArities(
						statementTokens, lastParenthesisIndex);
				methodChainCallsWithArities
						.forEach((first, second) -> methodCalls.add(initializedClassName + SEPARATOR + first, second));
			} else {
				int arity = getMethodArity(parameters);
				String enclosingClassName = className;
				methodCalls.add(enclosingClassName + SEPARATOR + methodName, arity);
				while (enclosingClassName.contains(SEPARATOR)) {
					enclosingClassName = enclosingClassName.substring(0, enclosingClassName.lastIndexOf(SEPARATOR));
					methodCalls.add(enclosingClassName + SEPARATOR + methodName, arity);
				}
			}
			checkedCalls.add(methodCallIndex);
		}

	}

	/** Returns the number of parameters of the method call with the provided tokens */
	private int getMethodArity(List<IToken> parameters) {
		int methodCallArity = 0;
		if (parameters.size() > 0) {
			methodCallArity = TokenStreamUtils.splitWithNesting(parameters, ETokenType.COMMA,
					Arrays.asList(ETokenType.LPAREN, ETokenType.LBRACK, ETokenType.LBRACE, ETokenType.LT),
					Arrays.asList(ETokenType.RPAREN, ETokenType.RBRACK, ETokenType.RBRACE, ETokenType.GT)).size();

		}
		return methodCallArity;
	}

	/**
	 * Returns the index of the closing parenthesis `)` of the provided list statementTokens which starts at the
	 * index methodCallIndex and contains the method parameters
	 */
	private int getClosingParenthesisIndex(List<IToken> statementTokens, List<IToken> parameters,
			int methodCallIndex) {
		// If there are parameters, the closing parenthesis directly follows the last one
		if (parameters.size() > 0) {
			return statementTokens.indexOf(CollectionUtils.getLast(parameters)) + 1;
		}
		return TokenStreamUtils.firstTokenOfType(statementTokens, methodCallIndex, ETokenType.RPAREN);

	}

	/**
	 * Extracts the names and number of arguments for the next method calls from the provided list of statementTokens,
	 * starting from the index tokenIndex that points to the closing parenthesis of the previous call.
	 *
	 * <pre><code>	
	 *  new Number().getNumber().getOne()
	 * </code></pre>
	 *
	 * For this statement, starting after the constructor call, the result contains: <br/>
	 * <code>getNumber: 0</code> <br/>
	 * <code>getOne: 0</code>
	 */
	private PairList<String, Integer> getMethodChainCallsWithArities(List<IToken> statementTokens, int tokenIndex) {
		PairList<String, Integer> methodCallChains = new PairList<>();
		for (int methodCallIndex = tokenIndex + 1; methodCallIndex < statementTokens.size() - 1; methodCallIndex++) {
			if (statementTokens.get(methodCallIndex).getType() != ETokenType.DOT) {
				break;
			}
			int methodNameIndex = methodCallIndex + 1;
			List<IToken> methodParameters = TokenStreamUtils.tokensBetweenWithNesting(statementTokens, methodNameIndex,
					ETokenType.LPAREN, ETokenType.RPAREN);

			methodCallChains.add(statementTokens.get(methodNameIndex).getText(), getMethodArity(methodParameters));
			methodCallIndex = getClosingParenthesisIndex(statementTokens, methodParameters, methodNameIndex);
		}
		return methodCallChains;
	}

	/** Checks whether the token with the provided callIndex corresponds to a constructor call */
	private boolean isClassInitialization(int callIndex, List<IToken> statementTokens) {
		int previousCallIndex = callIndex - 1;
		return previousCallIndex >= 0 && statementTokens.get(previousCallIndex).getType() == ETokenType.NEW;
	}

	/** Extract interpolated calls from {@code tokens} */
	protected void getInterpolatedCalls(Map<String, List<List<IToken>>> tokens) throws CheckException {
	}

	/** Extract constructors from {@code tokens} */
	protected void getConstructors(Map<String, List<List<IToken>>> tokens) throws CheckException {
	}

	/** Adds the method references found in the given statement tokens to {@code methodCalls}. */
	protected abstract void getMethodReferences(String className, List<IToken> statementTokens,
			SetMap<String, Integer> methodCalls);

	/** A helper method that checks if the provided {@code method} is used with the provided arities */
	private boolean isCalled(ShallowEntity method, Set<Integer> callArities) {
		PairList<Integer, Boolean> methodCallArities = getMethodCallArities(
				languageFeatureParser.getSplitParameterTokens(method));
		return callArities.contains(-1) || !Collections.disjoint(methodCallArities.getFirstList(), callArities)
				|| isCalledWithHigherArityAndHasVariableLengthArgumentList(methodCallArities, callArities);
	}

	/**
	 * Save in a pair the method arity and whether it has variable length argument list
	 * 
	 * @param parameterTokens Arguments of a method call or method signature is input
	 */
	protected PairList<Integer, Boolean> getMethodCallArities(List<List<IToken>> parameterTokens) {
		PairList<Integer, Boolean> result = new PairList<>();
		int methodCallArity = parameterTokens.size();
		boolean variableLengthArguments = parameterTokens.stream()
				.anyMatch(tokens -> languageFeatureParser.hasVariableLengthArgumentList(tokens));
		if (variableLengthArguments) {
			methodCallArity--;
		}
		result.add(methodCallArity, variableLengthArguments);
		return result;
	}

	/**
	 * Returns true if {@code methodCallArities} contains a method call with a variable length argument that is called
	 * with a higher arity
	 */
	private static boolean isCalledWithHigherArityAndHasVariableLengthArgumentList(
			PairList<Integer, Boolean> methodCallArities, Set<Integer> callArities) {

		return methodCallArities.stream().anyMatch(
				pair -> pair.getSecond() && containsValueHigherOrEqualThan(callArities, pair.getFirst()));
	}

	/** Returns true if any of {@code values} is higher or equal than {@code comparisonValue}.*/
	private static boolean containsValueHigherOrEqualThan(Set<Integer> values, int comparisonValue) {
		return values.stream().anyMatch(value -> value >= comparisonValue);
	}

	/**
	 * Returns whether the method is checked, i.e. it is not excluded by {@link #getExcludedMethods()} for its
	 * number of parameters.
	 */
	protected boolean isMethodIncluded(ShallowEntity method) {
		Set<Integer> parameterCounts = getExcludedMethods().getCollection(method.getName());
		return parameterCounts == null
				|| !parameterCounts.contains(ShallowParsingUtils.extractParameterNameTokens(method).size());
	}

	/** Methods which should not be analyzed */
	protected SetMap<String, Integer> getExcludedMethods() {
		return new SetMap<>();
	}
}
