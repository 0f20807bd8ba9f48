/*
 * Reports every character outside printable ASCII in identifier tokens of the filtered code view,
 * with one finding per character located at its exact offset.
 */
package eu.galriro.check.formatting;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The Non-ASCII characters Check */
@Check(name = "Non-ASCII characters", description = "Non-ASCII characters in the code can lead to problems with compilers or editors on other machines due to different encodings used.", groupName = "Formatting", defaultEnablement = EFindingEnablement.YELLOW, languages = { ELanguage.JAVA, ELanguage.CPP, ELanguage.OPEN_CL, ELanguage.RUST,
		ELanguage.VB, ELanguage.PL1, ELanguage.COBOL, ELanguage.CS, ELanguage.ABAP, ELanguage.ABAP_DDIC, ELanguage.ADA, ELanguage.TEXT, ELanguage.XML, ELanguage.SQLSCRIPT, ELanguage.HANA_VIEW, ELanguage.PLSQL, ELanguage.PYTHON, ELanguage.TSQL, ELanguage.MATLAB, ELanguage.PHP, ELanguage.RUBY, ELanguage.JAVASCRIPT, ELanguage.MTEXT, ELanguage.JPL, ELanguage.LINE, ELanguage.DELPHI, ELanguage.IEC61131, ELanguage.FORTRAN, ELanguage.XTEND, ELanguage.SWIFT, ELanguage.OCAML, ELanguage.OSCRIPT, ELanguage.GROOVY, ELanguage.NL_REQUIREMENTS, ELanguage.NL_TESTS,
		ELanguage.SIMULINK, ELanguage.GOSU, ELanguage.KOTLIN, ELanguage.OBJECTIVE_C, ELanguage.JAVADOC })
public class InvalidCharacterInIdentifierCheck extends CheckImplementationBase {

	/**
	 * Pattern used to validate an identifier.
	 */
	private static final Pattern INVALID_CHARACTER_PATTERN = Pattern.compile("(?i)[^ -~]");

	@Override
	public void execute() throws CheckException {
		// check each token that is an identifier
		for (IToken token : context.getTokens(ECodeViewOption.FILTERED)) {
			if (token.getType() == ETokenType.IDENTIFIER) {
				checkIdentifier(token);
			}
		}
	}

	// Offsets are relative to the token start and the end offset is inclusive: for identifier
	// `größe` at offset 100, `ö` is found at index 2 and gives a finding from 102 to 102.
	private void checkIdentifier(IToken token) throws CheckException {
		Matcher matcher = INVALID_CHARACTER_PATTERN.matcher(token.getText());
		// Each invalid character yields its own finding, so an identifier with three such
		// characters produces three findings.
		while (matcher.find()) {
			String match = matcher.group();
			int startOffset = token.getOffset() + matcher.start();
			String message = "Identifier contains invalid characters: " + match;
			int endOffset = startOffset + match.length() - 1;
			context.createFindingForOffsets(message, startOffset, endOffset, ECodeViewOption.ETextViewOption.FILTERED_CONTENT);
		}
	}
}
