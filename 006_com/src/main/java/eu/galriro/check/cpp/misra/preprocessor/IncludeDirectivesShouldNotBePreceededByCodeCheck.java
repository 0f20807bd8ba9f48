package eu.galriro.check.cpp.misra.preprocessor;

import eu.galriro.check.cpp.HeaderFileCheckBase;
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

import java.util.List;

/**
 * Tries to emulate some special semantics for include statements and template
 * specifications, i.e. those should be allowed after declarations (e.g. in case
 * people do not want to put template declaration and implementation to the same
 * header).
 */
@Check(
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE,
		languages = ELanguage.CPP,
		defaultEnablement = EFindingEnablement.YELLOW,
		groupName = "Bad practice",
		description = "Code may only be preceeded by preprocessor directives or comments. "
				+ "Additionally, we do allow template specifications, to allow a coding "
				+ "style where template declaration and implementation are kept in separate "
				+ "files.",
		name = "Include statements may not be preceeded by code")
@CheckRuleset(ruleset = ERuleset.MISRA, ruleId = "20.1")
public class IncludeDirectivesShouldNotBePreceededByCodeCheck extends CheckImplementationBase {

	@Override
	public void execute() throws CheckException {
		// The scan relies on token order, so only an include that appears after the first code
		// token is reported.
		List<IToken> tokens = context.getTokens(ECodeViewOption.FILTERED);

		// Once set, hadCode never resets, so every later include in the file gets its own finding.
		boolean hadCode = false;
		for (IToken token : tokens) {

			// check for template following the code of the header to allow a style where
			// the template code derivation is in a separate header
			if (token.getType() == ETokenType.TEMPLATE && HeaderFileCheckBase.isHeader(context.getUniformPath())) {
				// The first template token in a header ends the scan for the whole file, so no
				// include after it is reported, even one that follows code.
				return;
			}

			if (isCodeToken(token)) {
				hadCode = true;
			} else if (hadCode && token.getType() == ETokenType.PREPROCESSOR_INCLUDE) {
				createFinding("Includes shall only be preceded by preprocessor statements or comments", token);
			}
		}
	}

	/** Returns true if the given token is code. */
	private static boolean isCodeToken(IToken token) {
		// we use a heuristic for preprocessor and comments, which is really bad
		// style (but this is what it is):

		String text = token.getText();
		// Tokens starting with "#", "/" or "__", braces, extern and the literal "C" do not count
		// as code, so an include inside `extern "C" { ... }` is still allowed.
		return !text.startsWith("#") && !text.startsWith("/") && !text.startsWith("__")
				&& token.getType() != ETokenType.LBRACE && token.getType() != ETokenType.RBRACE
				&& token.getType() != ETokenType.EXTERN && !text.equals("\"C\"");
	}

}
