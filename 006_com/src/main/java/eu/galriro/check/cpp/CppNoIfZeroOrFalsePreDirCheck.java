package eu.galriro.check.cpp;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

/**
 * This check the preprocessor directive definition
 * 
 * CPP Check: No "#ifdef 0"
 * 
 */
@Check(name = "preprocessor directive #ifdef (0 or false) check", description = "The conditional expression of preprocessor directive #ifdef (0 or false) should be avoided. Using the block comment feature of the editor is preferred", groupName = "Statement conventions", languages = {
		ELanguage.CPP }, parameters = {
				ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class CppNoIfZeroOrFalsePreDirCheck extends CheckImplementationBase {

	/**
	 * Executes the check.
	 */
	@Override
	public void execute() throws CheckException {
		// Each preprocessor directive is compared by its whole token text.
		List<IToken> tokens = context.getTokens(ECodeViewOption.FILTERED);
		for (IToken token : tokens) {
			if (isPreprocessorDefinition(token)) {
				// Runs of whitespace collapse to one space, so `#if\t0` and `#ifdef   0` also
				// match. Any further text on the directive prevents a match.
				boolean isIfFalse = token.getText().replaceAll("\\s+", " ").matches("#if(def)? false");
				boolean isIfZero = token.getText().replaceAll("\\s+", " ").matches("#if(def)? 0");

				if (token.getType() == ETokenType.PREPROCESSOR_DIRECTIVE) {
					if (isIfFalse || isIfZero) {
						createFinding(
								"The conditional expression of preprocessor directive #ifdef (0 or false) should be avoided",
								token);
					}
				}
			}
		}
	}

	/**
	 * Checks the preprocessor definition pre condition
	 */
	private static boolean isPreprocessorDefinition(IToken token) {
		// Only the "#if" prefix is tested here. The token type is checked before reporting.
		return token.getText().startsWith("#if");
	}
}
