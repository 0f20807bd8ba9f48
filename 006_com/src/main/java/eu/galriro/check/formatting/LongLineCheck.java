/*
 * Reports lines of the filtered text that are longer than a configurable limit, optionally
 * ignoring trailing whitespace. Each long line gets one finding carrying its 1-based line number
 * and its measured length.
 */
package eu.galriro.check.formatting;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;

import org.solmerio.lib.commons.string.StringUtils;

/** The Long lines Check */
@Check(name = "Long lines", description = "Long lines can hamper editing and reading of the code as the developer has to scroll horizontally to read the entire code.", groupName = "Formatting", defaultEnablement = EFindingEnablement.OFF, languages = { ELanguage.JAVA, ELanguage.CPP, ELanguage.OPEN_CL, ELanguage.RUST,
		ELanguage.VB, ELanguage.PL1, ELanguage.COBOL, ELanguage.CS, ELanguage.ABAP, ELanguage.ABAP_DDIC, ELanguage.ADA, ELanguage.TEXT, ELanguage.XML, ELanguage.SQLSCRIPT, ELanguage.HANA_VIEW, ELanguage.PLSQL, ELanguage.PYTHON, ELanguage.TSQL, ELanguage.MATLAB, ELanguage.PHP, ELanguage.RUBY, ELanguage.JAVASCRIPT, ELanguage.MTEXT, ELanguage.JPL, ELanguage.LINE, ELanguage.DELPHI, ELanguage.IEC61131, ELanguage.FORTRAN, ELanguage.XTEND, ELanguage.SWIFT, ELanguage.OCAML, ELanguage.OSCRIPT, ELanguage.GROOVY, ELanguage.NL_REQUIREMENTS, ELanguage.NL_TESTS,
		ELanguage.SIMULINK, ELanguage.GOSU, ELanguage.KOTLIN, ELanguage.OBJECTIVE_C, ELanguage.JAVADOC })
public class LongLineCheck extends CheckImplementationBase {

	/** Whether trailing whitespace is ignored when measuring a line. */
	@CheckOption(name = "Long lines: ignore trailing space", description = "If this is true, spaces at the end of the line are not counted.")
	private boolean ignoreTrailingSpace = true;

	/** The maximal line length. */
	@CheckOption(name = "Long lines: maximal length", description = "The maximal length of the lines in characters.")
	private int longLinesMaxLength = 120;

	@Override
	public void execute() throws CheckException {

		// Filtered content is used, so lines are counted in the filtered view.
		String[] lines = StringUtils.splitLines(context.getTextContent(ECodeViewOption.ETextViewOption.FILTERED_CONTENT));
		for (int currentLine = 0; currentLine < lines.length; currentLine++) {
			String line = lines[currentLine];
			if (ignoreTrailingSpace) {
				// Removing trailing whitespace before measuring keeps lines that are too long only
				// because of trailing spaces from being reported.
				line = line.replaceAll("\\s+$", "");
			}
			int lineNumber = currentLine + 1;
			// The comparison is strict: with the default of 120, a 120-character line passes and a
			// 121-character line reports "Violation of Line length of 120: 121".
			if (line.length() > longLinesMaxLength) {
				createFinding("Violation of Line length of " + this.longLinesMaxLength + ": " + line.length(), lineNumber);
			}
		}
	}
}
