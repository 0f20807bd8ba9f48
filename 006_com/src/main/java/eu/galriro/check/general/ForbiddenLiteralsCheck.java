package eu.galriro.check.general;

import eu.galriro.check.cpp.misra.TokenFilterCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Filters forbidden literals. This check detects all declarations that are not
 * allowed to occur within the specified files. All found declarations will be
 * reported.
 */
@Check(name = ForbiddenLiteralsCheck.CHECK_NAME, description = "Move the declaration to a literal-definition file.", groupName = "Readability", languages = { ELanguage.ABAP,
		ELanguage.JAVA, ELanguage.CPP, ELanguage.OPEN_CL, ELanguage.RUST, ELanguage.VB, ELanguage.COBOL, ELanguage.CS,
		ELanguage.ADA, ELanguage.SQLSCRIPT, ELanguage.PLSQL, ELanguage.TSQL, ELanguage.MATLAB, ELanguage.PHP,
		ELanguage.RUBY, ELanguage.JAVASCRIPT, ELanguage.DELPHI, ELanguage.IEC61131,
		ELanguage.FORTRAN, ELanguage.XTEND, ELanguage.SWIFT, ELanguage.OCAML, ELanguage.OSCRIPT, ELanguage.GROOVY,
		ELanguage.GOSU, ELanguage.KOTLIN, ELanguage.PYTHON, ELanguage.OBJECTIVE_C }, defaultEnablement = EFindingEnablement.OFF, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class ForbiddenLiteralsCheck extends TokenFilterCheckBase {

	/** Name of the check. */
	public static final String CHECK_NAME = "Forbidden literals";

	/**
	 * The literals in finding messages are truncated so that the overall size
	 * of the string does not exceed this threshold.
	 */
	private static final int MAX_NUMBER_OF_LITERAL_CHARS_IN_MESSAGE = 20;

	/**
	 * List of ignored file names. This is specified as list of strings that
	 * will be treated as regex patterns. The list is transformed into a single
	 * pattern which filenames are matched against.
	 */
	@CheckOption(name = "Forbidden literals - Excluded files", description = "A list of java-regex patterns for ignored file names."
			+ " The specified files can be used for declaring literals as they are excluded from the check.")
	private List<String> ignoredUniformPathRegexes = new ArrayList<>(
			Arrays.asList(".*/constant\\..*", ".*/literals\\..*"));

	/**
	 * List of ignored literals. This is specified as list of strings that will
	 * be treated as regex patterns. The list is transformed into a single
	 * pattern which literals are matched against.
	 */
	@CheckOption(name = "Forbidden literals - Excluded literals", description = "A list of java-regex patterns for allowed literals."
			+ " The specified literals are ignored by the check.")
	private List<String> ignoredLiteralRegexes = new ArrayList<>(
			Arrays.asList("0", "1", "\"\"", "''", "\".*_constant\""));

	/** List of ignored file names compiled to a single pattern. */
	private Pattern ignoredUniformPathPatterns;

	/** List of ignored literals compiled to a single pattern. */
	private Pattern ignoredLiteralPatterns;

	@Override
	public void initialize() {
		// Both patterns must be built here, before execute and isValidToken use them.
		ignoredUniformPathPatterns = compileRegexList(ignoredUniformPathRegexes);
		ignoredLiteralPatterns = compileRegexList(ignoredLiteralRegexes);
	}

	/**
	 * Transforms a list of regular expressions into a single {@link Pattern}.
	 * This is done by wrapping each of them in parentheses and joining the
	 * resulting strings with an OR.
	 */
	public Pattern compileRegexList(List<String> regexes) {
		// For example ["0", "1"] becomes "(0)|(1)". An empty list gives "()", which matches only
		// empty input.
		StringJoiner joiner = new StringJoiner(")|(", "(", ")");

		regexes.stream().forEach(regex -> joiner.add(regex));
		return Pattern.compile(joiner.toString());
	}

	@Override
	public void execute() throws CheckException {
		String uniformPath = context.getUniformPath();
		// matches() needs the whole path to match. An excluded file yields no findings at all.
		if (ignoredUniformPathPatterns.matcher(uniformPath).matches()) {
			return;
		}

		super.execute();
	}

	@Override
	protected boolean isValidToken(IToken token) {
		// Non-literals are always valid.
		if (!token.getType().isLiteral()) {
			return true;
		}

		// The literal's full text is matched, including any quotes, so "\"\"" covers an empty
		// string literal and "1" does not cover "10".
		if (ignoredLiteralPatterns.matcher(token.getText()).matches()) {
			return true;
		}

		// Only literals that match no ignored pattern return false.
		return false;
	}

	@Override
	protected String getFindingMessage(IToken token) {
		// The literal is shortened with "..." and its markdown symbols are escaped, because it is
		// placed inside backticks.
		String truncatedLiteral = MarkupUtils.escapeMarkdownRelevantSymbols(
				StringUtils.truncate(token.getText(), MAX_NUMBER_OF_LITERAL_CHARS_IN_MESSAGE, "..."));
		return "`" + truncatedLiteral + "` should be defined in separate file";
	}

}
