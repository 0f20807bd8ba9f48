package eu.galriro.check.cpp;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.ruleset.CheckRuleset;
import eu.galriro.check.framework.core.ruleset.ERuleset;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.CppLanguageFeatureParser;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.List;
import java.util.ListIterator;
import java.util.regex.Pattern;

@Check(name = "Only constructor with one parameter should be explicit", description = "Constructors which only have one parameter must be declared explicit, with the exception of "
		+ "[copy](http://en.cppreference.com/w/cpp/language/copy_constructor)&[move](http://en.cppreference.com/w/cpp/language/move_constructor), "
		+ "as well as constructors with `std::initializer_list` as an argument."
		+ "Those should not be declared explicit.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.OFF, languages = {
				ELanguage.CPP }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
@CheckRuleset(ruleId = "12-1-3", ruleset = ERuleset.MISRA_CPP)
public class ExplicitConstructorCheck extends CheckImplementationBase {

	/** Patterns for list initiation */
	public static final Pattern LIST_INIT_PATTERN = Pattern.compile(".*?(std::)?initializer_list.*?");

	/** Runs the check */
	@Override
	public void execute() throws CheckException {
		// Files recognised as C rather than C++ are skipped.
		if (!CppLanguageFeatureParser.isCpp(context.getUniformPath(),
				context.getTokens(ECodeViewOption.FILTERED_PREPROCESSED))) {
			return;
		}

		// Only constructor declarations nested directly in a TYPE are selected.
		for (ShallowEntity constructor : select("//TYPE/METHOD[subtype('constructor declaration')]")) {
			// Deleted constructors are never reported, whether explicit or not.
			if (constructorShouldBeIgnored(constructor)) {
				continue;
			}
			checkConstructor(constructor);
		}
	}

	/**
	 * Checks if the constructor should be ignored due to it being a c++11 deleted
	 * constructor
	 */
	private static boolean constructorShouldBeIgnored(ShallowEntity constructor) {
		return CppLanguageFeatureParser.isCpp11DeletedFunctionOrConstructor(constructor);
	}

	/*
	 * Create finding for the constructor if all following cases are matched: <br>
	 * (1) Only one parameter <br>
	 * (2) Not explicit <br>
	 * (3) Not std::initializer_list as parameter, since those naturally cause implicit cast <br>
	 * (4) Not a copy or move constructor <br>
	 * Also creates a finding if a copy, move or initializer list constructor is explicit.
	 */
	private void checkConstructor(ShallowEntity constructor) throws CheckException {
		List<List<IToken>> parameterList = LanguageFeatureParser.CPP.getSplitParameterTokens(constructor);
		// The parent is the enclosing type, whose name identifies copy and move parameters.
		String className = constructor.getParent().getName();

		// Every parameter counts here, including defaulted ones.
		boolean oneParameter = parameterList.size() == 1;
		boolean isExplicit = TokenStreamUtils.contains(constructor.ownStartTokens(), ETokenType.EXPLICIT);
		boolean isMove = isMoveConstructor(parameterList, className);
		boolean isCopy = isCopyConstructor(parameterList, className);
		boolean isListInit = isListInitializer(parameterList);
		// Exempt constructors must not be explicit, which triggers the opposite finding below.
		boolean isAllowedType = isListInit || isMove || isCopy;

		if (oneParameter && !isExplicit && !isAllowedType) {
			createFinding("Constructor `" + className + "` should be declared explicit", constructor);
		}

		// This test does not depend on the parameter count, so `explicit A(const A&, int = 0)` is
		// still reported.
		if (isExplicit && isAllowedType) {
			createFinding("Constructor `" + className + "` shouldn't be declared explicit", constructor);
		}
	}

	/** Check if the parameterList contains std::initializer_list as parameter */
	private static boolean isListInitializer(List<List<IToken>> parameterList) {
		// Only a sole parameter is exempt, so `A(std::initializer_list<int>, int)` is not.
		if (parameterList.size() == 1) {
			String tokensString = TokenStreamTextUtils.concatTokenTexts(parameterList.get(0));
			// matches() covers the whole text, and the pattern's `.*?` on both sides lets
			// qualifiers and references around the type match.
			return LIST_INIT_PATTERN.matcher(tokensString).matches();
		}
		return false;
	}

	/** Check if the parameterToken contains an '=' (default value) */
	private static boolean hasDefaultValue(List<IToken> parameterToken) {
		// Any `=` token anywhere in the parameter counts as a default value.
		return TokenStreamUtils.contains(parameterToken, ETokenType.EQ);
	}

	/** Check if parameterList is T&&, where T is the class name */
	private static boolean isMoveConstructor(List<List<IToken>> parameterList, String className) {
		return isMoveOrCopyConstructor(parameterList, className, ETokenType.ANDAND);
	}

	/** Check if parameterList is T&, where T is the class name */
	private static boolean isCopyConstructor(List<List<IToken>> parameterList, String className) {
		// const and non-const T& are both matched
		return isMoveOrCopyConstructor(parameterList, className, ETokenType.AND);
	}

	/**
	 * Check if parameterList is T<b>separator</b>, where T is the class name and
	 * all further parameters have default values. <br>
	 * Move: <b>separator</b> = '&&' <br>
	 * Cpy: <b>separator</b> = '&'
	 */
	private static boolean isMoveOrCopyConstructor(List<List<IToken>> parameterList, String className,
			ETokenType separator) {
		ListIterator<List<IToken>> iterator = parameterList.listIterator();
		boolean isMoveOrCopy = false;
		if (iterator.hasNext()) {
			List<IToken> firstParameter = iterator.next();
			// Finds the first identifier directly followed by the separator. For `const A& other`
			// this is `A`, which is then compared with the class name.
			int sequenceIndex = TokenStreamUtils.firstTokenOfTypeSequence(firstParameter, 0, ETokenType.IDENTIFIER,
					separator);
			boolean sequenceFound = sequenceIndex != -1;
			isMoveOrCopy = sequenceFound && firstParameter.get(sequenceIndex).getText().equals(className);
			if (isMoveOrCopy) {
				// Each further parameter must have a default, so `A(const A&, int = 0)` counts as
				// a copy constructor but `A(const A&, int)` does not.
				while (isMoveOrCopy && iterator.hasNext()) {
					isMoveOrCopy = hasDefaultValue(iterator.next());
				}
			}
		}
		return isMoveOrCopy;
	}

}
