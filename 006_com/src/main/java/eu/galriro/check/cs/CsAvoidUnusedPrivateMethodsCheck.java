/*
 * Adapts the shared unused-private-method check to C#. It collects constructor base-call arguments
 * and the calls inside interpolated strings, keyed by the joined names of the enclosing classes.
 * It excludes partial types and `Main` methods. It widens the accepted call arities to allow for
 * optional parameters and for the `this` receiver of extension methods.
 */
package eu.galriro.check.cs;

import eu.galriro.check.clike.CLikeAvoidUnusedPrivateMethodsCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.cs.CsCheckUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;

@Check(name = "Avoid unused private methods (C#)", description = "This check reports findings for private methods that are never called", groupName = "Unused code", defaultEnablement = EFindingEnablement.YELLOW, languages = { ELanguage.CS }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class CsAvoidUnusedPrivateMethodsCheck extends CLikeAvoidUnusedPrivateMethodsCheckBase {

	public CsAvoidUnusedPrivateMethodsCheck() {
		super(LanguageFeatureParser.CS);
	}

	@Override
	protected void getConstructors(Map<String, List<List<IToken>>> tokens) throws CheckException {

		// Each constructor contributes the argument tokens of its base call, since a private
		// method can be called only there.
		for (ShallowEntity entity : selectUnfilteredPreProcessed("//METHOD[subtype('constructor')]")) {
			// Outer class names are joined with hyphens, so entities of the same nested class
			// share one key across the file.
			String className = String.join("-", ShallowEntityTraversalUtils.getAllOuterClassNames(entity));
			tokens.putIfAbsent(className, new ArrayList<>());
			tokens.get(className).add(LanguageFeatureParser.CS.getBaseCallParameterTokens(entity));
		}

	}

	@Override
	protected void getInterpolatedCalls(Map<String, List<List<IToken>>> tokens) throws CheckException {

		// Calls inside interpolated strings appear only inside string tokens, so they are
		// extracted and tokenized separately for statements and attributes.
		for (ShallowEntity entity : selectUnfilteredPreProcessed("//STATEMENT | //ATTRIBUTE")) {
			String className = String.join("-", ShallowEntityTraversalUtils.getAllOuterClassNames(entity));
			List<List<IToken>> tokenizedInterpolatedCalls = CsCheckUtils.tokenizeInterpolatedCalls(CsCheckUtils.extractInterpolatedCalls(entity.includedTokens()));
			tokens.putIfAbsent(className, new ArrayList<>());
			tokens.get(className).addAll(tokenizedInterpolatedCalls);
		}

	}

	@Override
	protected Optional<String> getTypeSelectorPredicate() {
		// Partial types are skipped because other declarations of the same type can call the
		// method.
		return Optional.of("not(modifiers('partial'))");
	}

	@Override
	protected PairList<Integer, Boolean> getMethodCallArities(List<List<IToken>> parameterTokens) {
		PairList<Integer, Boolean> callArities = super.getMethodCallArities(parameterTokens);
		addAritiesForOptionalParameters(parameterTokens, callArities);
		// remove extension method `this`-parameter
		int parameterCount = parameterTokens.size();
		// For an extension method, callers omit the `this` parameter, so every arity is lowered by
		// one: for `(this string s, int n = 0)`, (2,false) and (1,false) become (1,false) and
		// (0,false).
		if (parameterCount > 0 && TokenStreamUtils.containsAll(parameterTokens.get(0), ETokenType.THIS)) {
			callArities = callArities.map(
					(first, second) -> first - 1,
					(first, second) -> second);
		}
		return callArities;
	}

	// Relies on the base result holding at least one pair and uses its first pair as the full
	// arity, then appends one smaller arity for each parameter with a default value; for `(int a,
	// int b = 1, int c = 2)`, (3,false) gains (2,false) and (1,false).
	private static void addAritiesForOptionalParameters(List<List<IToken>> parameterTokens, PairList<Integer, Boolean> arities) {
		int arity = arities.getFirst(0);
		boolean variableArity = arities.getSecond(0);
		for (List<IToken> tokensForOneParameter : parameterTokens) {
			// all parameters after the first one having default value can be omitted
			if (TokenStreamUtils.contains(tokensForOneParameter, ETokenType.EQ)) {
				--arity;
				arities.add(arity, variableArity);
			}
		}
	}

	@Override
	protected void getMethodReferences(String className, List<IToken> statemetTokens, SetMap<String, Integer> methodCalls) {
		CsCheckUtils.retrieveMethodReferences(className, statemetTokens, methodCalls);
	}

	@Override
	protected boolean isMethodIncluded(ShallowEntity method) {
		// `Main` is excluded because it is the program entry point and has no calls in the code.
		return !CsCheckUtils.isMainMethod(method) && super.isMethodIncluded(method);
	}
}
