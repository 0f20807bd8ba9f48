/*
 * Flags assertThat statements whose method chain ends in as(..) or in assertThat itself, since
 * neither applies an assertion. The XPath picks statements naming assertThat or Assertions.
 * processEntity skips Assertions statements that are not Assertions.assertThat. It then takes the
 * last ')' in the statement, finds its matching '(' and reads the name just before it, which is
 * the last method in the chain.
 */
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

import org.solmerio.lib.commons.collections.UnmodifiableList;

/** Checks every "assertThat(..)" call for correct chained method calls */
@Check(name = "assertThat(..) calls should be followed by an assertion specification (excluding .as(..)",
		description = CorrectAssertThatAssertionsCheck.DESCRIPTION, groupName = "Correctness",
		defaultEnablement = EFindingEnablement.YELLOW,
		languages = { ELanguage.JAVA },
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class CorrectAssertThatAssertionsCheck extends EntityCheckBase {

	protected static final String DESCRIPTION = "Using assertJ all \"assertThat()\" calls should be followed by an assertion specification."
			+ "The method \"as()\" should not be last in the method chain,"
			+ "because the \"assertThat\" expression otherwise does no" + "thave any effect.\n\n" + "Examples:\n"
			+ "``` js \n" + "// Instead of this expression \n" + "assertThat(list.isEmpty()); \n" + "// write \n"
			+ "assertThat(list).isEmpty(); \n" + "// or \n"
			+ "assertThat(list.isEmpty()).isTrue(); \n\n" + "// Change this expression \n" + "assertThat(list).hasSize(5)"
			+ ".as(\"This list should be size 5\"); \n" + "// to \n"
			+ "assertThat(list).as(\"This list should be size 5\").hasSize(5); \n" + "```";

	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT[name-matches('assertThat') or name-matches('Assertions')]";
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {

		UnmodifiableList<IToken> tokens = entity.includedTokens();

		// for statements starting with "Assertions", only "Assertions.assertThat" is checked
		if (tokens.get(0).getText().equals("Assertions")) {
			// "Assertions . assertThat" needs at least three tokens; shorter statements return
			// before tokens.get(2) could go out of range.
			if (tokens.size() < 3) {
				return;
			}
			// Other Assertions methods, such as Assertions.fail, are not checked.
			if (!tokens.get(2).getText().equals("assertThat")) {
				return;
			}
		}

		// Otherwise, check the last method chained to assertThat
		// e.g. "assertThat(1)" => last method is assertThat
		// "assertThat(list).hasSize(5)" => last method is hasSize

		// first find the lparen matching the last rparen in the chained calls
		int lastMethodTokenIndex = TokenStreamUtils.findMatchingOpeningToken(tokens,
				TokenStreamUtils.lastTokenOfType(tokens, ETokenType.RPAREN) - 1, ETokenType.LPAREN, ETokenType.RPAREN);

		// check if there is no token before "(" => illegal expression
		lastMethodTokenIndex--;
		// The index drops below zero when the matching '(' is the first token, so no method name
		// precedes it.
		if (lastMethodTokenIndex < 0) {
			createFindingOnFirstLine("Illegal expression", entity);
			return;
		}

		// check last method
		String lastMethod = tokens.get(lastMethodTokenIndex).getText();

		// For assertThat ( list ) . hasSize ( 5 ) ;, the last ')' is at 8, the search from 7 finds
		// '(' at 6, and the name at 5 is hasSize, which passes. If the chain ends in .as("msg"),
		// the name is as and it is reported.
		if (lastMethod.equals("as")) {
			createFindingOnFirstLine("\"as(..)\" should not be the last method in the chain", entity);
		} else if (lastMethod.equals("assertThat")) {
			// For assertThat(list.isEmpty()); the last ')' closes the outer call, its '(' is at 1
			// and the name at 0 is assertThat. Any other final name passes without a finding.
			createFindingOnFirstLine("\"assertThat(..)\" should be followed by an assertion specification", entity);
		}
	}
}
