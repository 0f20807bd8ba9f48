package eu.galriro.check.clike;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.EnumSet;
import java.util.List;

/**
 *
 * Check to find if statements with false or 0 as a condition.
 */
@Check(name = "The conditional expression of (CLike) if (0 or false) check", description = "The conditional expression if (0 or false)"
		+ " should be avoided. " + "Using the block comment feature of the editor is preferred", groupName = "Statement conventions", languages = {
				ELanguage.JAVA, ELanguage.CS, ELanguage.CPP, ELanguage.OPEN_CL, ELanguage.JAVASCRIPT, ELanguage.XTEND,
				ELanguage.SWIFT, ELanguage.GROOVY, ELanguage.GOSU, ELanguage.KOTLIN, ELanguage.OBJECTIVE_C }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class ClikeNoIfZeroOrFalseCheck extends EntityCheckBase {

	/**
	 * Token types which, when found directly after the literal in an if
	 * condition, cause the statement to be flagged.
	 */
	private static final EnumSet<ETokenType> STATEMENT_SEPARATORS = EnumSet.of(ETokenType.RPAREN, ETokenType.ANDAND);

	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT[subtype('if')]";
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {

		List<IToken> tokens = entity.ownStartTokens();

		// Four start tokens are needed so that indices 2 and 3 below exist.
		if (tokens.size() <= 3) {
			return;
		}

		// Index 2 assumes the tokens begin with "if" and "(". In "if (0 && x)" the literal is "0"
		// and the next token is "&&". "if (0 || x)" and "if (0 + y)" are not flagged.
		IToken getLiteral = tokens.get(2);
		IToken getLastToken = tokens.get(3);

		/**
		 * If the condition after if( -> "(" starts with false/0 -> "false or 0"
		 * followed by ")" or "&&", the code flags it as if-false.
		 */
		if (STATEMENT_SEPARATORS.contains(getLastToken.getType()) && (getLiteral.getText().equals("false")
				|| getLiteral.getText().equals("0"))) {
			createFinding("The conditional expression if (0 or false) should be avoided.", entity);
		}

	}
}
