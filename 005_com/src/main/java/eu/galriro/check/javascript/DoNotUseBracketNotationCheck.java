/*
 * Reports each JavaScript bracket access whose key is a single-quoted word, suggesting dot
 * notation instead. The framework passes every statement entity to processEntity, which joins the
 * statement's token texts and scans them with the pattern.
 */
package eu.galriro.check.javascript;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * We want to restrict the use of bracket notation for object access in favor of
 * a better integration of the closure compiler.
 */
@Check(name = "Bracket notation should be replaced by dot notation", description = "The useage of the bracket notation provides less type safety with the Closure compiler and should be avoided.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.OFF, languages = {
		ELanguage.JAVASCRIPT }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class DoNotUseBracketNotationCheck extends EntityCheckBase {
	/**
	 * The operator tokens, which must not be accessed over the '[]'-operator.
	 */
	public static final EnumSet<ETokenType> UNACCEPTED_TOKENS = EnumSet.of(ETokenType.EQEQ, ETokenType.NOTEQ);

	// Requires a word character or ']' just before '[', so a bare array literal does not match;
	// group 2 captures the key, e.g. "a['foo'" gives "foo". Keys with non-word characters, such as
	// 'a-b', never match.
	private static final Pattern BRACKET_NOTATION_REGEX = Pattern.compile("(\\w|\\])\\['(\\w+)'");

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT";
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		// Tokens are joined with no separator, so the pattern sees them adjacent whatever the
		// source spacing.
		String text = entity.includedTokens().stream().map(token -> token.getText()).collect(Collectors.joining());
		Matcher matcher = BRACKET_NOTATION_REGEX.matcher(text);
		while (matcher.find()) {
			// Each match gives its own finding, all at the statement's start line, so two accesses
			// in one statement give two findings there.
			createFinding("Access '" + matcher.group(2) + "' using dot, not with brackets", entity.getStartLine());
		}
	}
}
