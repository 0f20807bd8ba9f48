package eu.galriro.check.cpp.misra;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.cpp.misra.CppMethodDeclarationsExtractorPhase.FunctionDeclaration;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.ruleset.CheckRuleset;
import eu.galriro.check.framework.core.ruleset.ERuleset;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.tokens.TokenUtils;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * Rule 8.3: Checks whether every function definition uses the same signature as
 * its prototype declarations. Because of overloading this check will result in
 * many false positives for C++. Therefore this check is deactivated by default.
 * 
 * The check uses the CppMethodDeclarationsExtractorPhase for the declarations
 * of functions. The parameter names and types of each definition are compared
 * with those of the declarations of the same name.
 * 
 * @see CppMethodDeclarationsExtractorPhase
 */
@Check(name = "All declarations shall have the same function signature", description = "The signature of the implementation "
		+ "must be equal to the signature of the prototype declaration. The parameter names "
		+ "and types must be equal. Identical typedefs are not considered equal in the signature-equality "
		+ "check. Due to method overloading this check will result in many false "
		+ "positives for C++.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.OFF, languages = {
				ELanguage.CPP }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE }, phases = {
						CppMethodDeclarationsExtractorPhase.class })
@CheckRuleset(ruleId = "8.3", ruleset = ERuleset.MISRA)
public class AllDeclarationsShallUseSameSignatureCheck extends EntityCheckBase {

	// Selects every method entity; only those with an extracted declaration of the same name are
	// compared in processEntity.
	@Override
	protected String getXPathSelectionString() {
		return "//METHOD";
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		@SuppressWarnings("unchecked")
		Function<String, List<FunctionDeclaration>> declarationsByName = context
				.accessPhaseInvertedResult(CppMethodDeclarationsExtractorPhase.class);

		// Lookup is by plain name, so every extracted declaration with this name is returned. Null
		// means no declaration of that name exists, and the definition is not checked.
		List<FunctionDeclaration> declarations = declarationsByName.apply(entity.getName());

		if (declarations == null) {
			return;
		}

		// Split once and compared by position with each declaration's parameter lists.
		List<List<IToken>> parameters = LanguageFeatureParser.CPP.getSplitParameterTokens(entity);

		// Each declaration is checked on its own, so an overload sharing the name or several
		// prototypes can each add findings for the same definition.
		for (FunctionDeclaration declaration : declarations) {
			int actualParameterCount = parameters.size();
			int declaredParameterCount = declaration.getAdditionalInformation().size();

			if (actualParameterCount != declaredParameterCount) {
				createFinding("Parameter count differs from declaration (" + actualParameterCount + " vs. "
						+ declaredParameterCount + ")", entity.ownStartTokens());
				// Positional comparison needs equal counts; skipping also keeps get(i) within
				// bounds of the shorter list.
				continue;
			}

			for (int i = 0; i < actualParameterCount; ++i) {
				List<IToken> implementationParameter = parameters.get(i);
				List<IToken> declarationParameter = declaration.getAdditionalInformation().get(i);

				// Name and type are checked separately, so one parameter can yield two findings.
				compareParameterName(implementationParameter, declarationParameter);
				compareParameterType(implementationParameter, declarationParameter);
			}
		}
	}

	/** Compares two parameters by type ignoring their name. */
	private void compareParameterType(List<IToken> implementationParameter, List<IToken> declarationParameter)
			throws CheckException {
		// Names are stripped first so that differing names are reported only as a name difference,
		// not also as a type difference.
		implementationParameter = removeNameIfPresent(implementationParameter);
		declarationParameter = removeNameIfPresent(declarationParameter);

		if (!removeRedundantTokensAndSort(implementationParameter)
				.equals(removeRedundantTokensAndSort(declarationParameter))) {
			createFinding("Parameter type ``" + TokenStreamTextUtils.concatTokenTexts(implementationParameter, " ")
					+ "`` differs from declaration ``"
					+ TokenStreamTextUtils.concatTokenTexts(declarationParameter, " ") + "``", implementationParameter);
		}
	}

	/**
	 * Removes the trailing identifier (the parameter name), if the parameter
	 * consists of more than one token. A single token is treated as a type without
	 * a name.
	 */
	private static List<IToken> removeNameIfPresent(List<IToken> parameters) {
		// A lone token is kept even if it is an identifier, so a parameter written only as a
		// typedef name such as "T" keeps its type.
		if (parameters.size() > 1) {
			return TokenStreamUtils.removeAtEnd(parameters, ETokenType.IDENTIFIER);
		}
		return parameters;
	}

	/** Compares two paramers by name. */
	private void compareParameterName(List<IToken> implementationParameter, List<IToken> declarationParameter)
			throws CheckException {

		IToken implementationParameterName = LanguageFeatureParser.CPP.getVariableNameFromTokens(implementationParameter);
		IToken declarationParameterName = LanguageFeatureParser.CPP.getVariableNameFromTokens(declarationParameter);

		if (!TokenUtils.isEqualTypeAndText(implementationParameterName, declarationParameterName)) {
			createFinding("Parameter name ``" + getTextOrUndefined(implementationParameterName)
					+ "`` differs from declaration ``" + getTextOrUndefined(declarationParameterName) + "``",
					implementationParameter);
		}
	}

	/** Returns the token text or <undefined>, if the token is null. */
	private static String getTextOrUndefined(IToken token) {
		if (token == null) {
			return "<undefined>";
		}
		return token.getText();
	}

	/**
	 * Returns the sorted token texts. For non-char integer types (short, int,
	 * long), the keywords "int" and "signed" are removed, so that equivalent
	 * spellings of the same type compare equal.
	 */
	private static List<String> removeRedundantTokensAndSort(List<IToken> list) {
		List<String> tokenTexts = TokenStreamTextUtils.getTokenTexts(list);
		// Sorting makes qualifier order irrelevant, e.g. "const int" and "int const" both become
		// [const, int].
		Collections.sort(tokenTexts);

		// Example: "signed short int" sorts to [int, short, signed] and reduces to [short], equal
		// to plain "short". Char types are excluded because "signed char" and "char" stay
		// distinct.
		if (!tokenTexts.contains("char") && (tokenTexts.contains("short") || tokenTexts.contains("int") || tokenTexts.contains("long"))) {
			tokenTexts.remove("int");
			tokenTexts.remove("signed");
		}

		return tokenTexts;
	}

}
