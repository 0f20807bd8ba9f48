package com.melnevo.ui.commons;

import com.melnevo.ui.build.module.EJavaScriptFileType;
import com.melnevo.ui.build.module.FileBasedJavaScriptModuleBase;

import java.util.regex.Pattern;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.instance.EThresholdEvaluationOption;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;

/**
 * This class implements a JavaScript module for commonly used constants within
 * the client extracted from the server side.
 */
public class MelnevoCommonsJSModule extends FileBasedJavaScriptModuleBase {

	/** Constant package for JavaScript string constants. */
	private static final String TS_COMMONS_CONSTANTS_PACKAGE = "ts.commons.Constants";

	/** Constant package for JavaScript Regex functionality. */
	private static final String TS_COMMONS_REGEX_PACKAGE = "ts.commons.Regex";

	/** Template for provide expression. */
	private static final String GOOG_PROVIDE_TEMPLATE = "goog.provide('%1$s');\n";

	/** Template for constant expression. */
	private static final String JS_STRING_CONSTANT = "/** @type {string} */\nts.commons.Constants.%1$s = '%2$s';\n";

	/** Template for regex constants. */
	private static final String JS_REGEX_CONSTANT_TEMPLATE = "/** @type {!RegExp} */\nts.commons.Regex.%1$s = /%2$s/%3$s;\n";

	@Override
	protected void createJavaScriptFiles() throws SolmeRioException {
		super.createJavaScriptFiles();

		exposeStringConstants();
		exposeRegexConstants();
	}

	/**
	 * Exposes selected regex constants as JavaScript regex literals.
	 */
	private void exposeRegexConstants() {
		StringBuilder regexConstantsCodeBuilder = new StringBuilder();

		// goog.provide comes first because it creates the ts.commons.Regex namespace object that
		// the following assignments write into.
		regexConstantsCodeBuilder.append(String.format(GOOG_PROVIDE_TEMPLATE, TS_COMMONS_REGEX_PACKAGE))
				.append(formatRegexConstant("PROJECT_ID_REGEX", ProjectConfigurationUtils.PROJECT_ID_REGEX, false))
				.append(formatRegexConstant("PROJECT_ID_FORBIDDEN_CHARACTERS_REGEX",
						ProjectConfigurationUtils.PROJECT_ID_FORBIDDEN_CHARACTERS_REGEX, true));

		exposeCode(TS_COMMONS_REGEX_PACKAGE, regexConstantsCodeBuilder.toString());
	}

	/**
	 * Exposes selected string constants.
	 */
	private void exposeStringConstants() {
		StringBuilder constantsCodeBuilder = new StringBuilder();
		// Values come from server-side constants where one exists; the issues prefix carries a
		// trailing path separator.
		constantsCodeBuilder.append(String.format(GOOG_PROVIDE_TEMPLATE, TS_COMMONS_CONSTANTS_PACKAGE))
				.append(formatStringConstant("PROCESS_PATH_PREFIX", ExternalProcessStepInfo.PROCESS_PATH_PREFIX))
				.append(formatStringConstant("ISSUES_PATH_PREFIX",
						IssueMetricIndex.ISSUE_METRIC_PATH_PREFIX + UniformPathUtils.SEPARATOR))
				.append(formatStringConstant("ASSESSMENT_METRIC_RED_IF_ANY_THRESHOLD_VIOLATED",
						EThresholdEvaluationOption.ASSESSMENT_METRIC_RED_IF_ANY_THRESHOLD_VIOLATED.name()))
				.append(formatStringConstant("ADMINISTRATOR_GROUP_NAME", "Administrators"))
				.append(formatStringConstant("ADMIN_USER_NAME", "admin"))
				.append(formatStringConstant("ACCOUNT_IDENTIFIER", "Account"))
				.append(formatStringConstant("MELNEVO_DEFAULT_CONFIGURATION_NAME", "Melnevo Default"));
		exposeCode(TS_COMMONS_CONSTANTS_PACKAGE, constantsCodeBuilder.toString());
	}

	/**
	 * Formats the code for a string constant.
	 *
	 * @param constantClassName
	 *            the name of the constant
	 * @param value
	 *            the value of the constant
	 */
	private static String formatStringConstant(String constantClassName, String value) {
		// The value is placed verbatim between single quotes, so it must not contain a quote,
		// backslash or line break, or the generated JavaScript breaks.
		return String.format(JS_STRING_CONSTANT, constantClassName, value);
	}

	/**
	 * Formats the code for pre-computing a regex constant.
	 *
	 * @param constantClassName
	 *            the name of the constant class
	 * @param pattern
	 *            the used pattern
	 * @param globalMatch
	 *            true if the global flag shall be set, false otherwise
	 */
	private static String formatRegexConstant(String constantClassName, Pattern pattern, boolean globalMatch) {
		// The Java pattern source is copied verbatim into a /.../ literal, so it must not contain
		// an unescaped slash and must use syntax JavaScript accepts.
		return String.format(JS_REGEX_CONSTANT_TEMPLATE, constantClassName, pattern.pattern(),
				determineJSRegexFlags(pattern, globalMatch));
	}

	/**
	 * Maps the case-insensitive and multiline flags of a Java pattern and the
	 * global option to the JavaScript regex representation.
	 *
	 * @param pattern
	 *            the used java pattern
	 * @param globalMatch
	 *            true if the global flag shall be set, false otherwise
	 */
	private static String determineJSRegexFlags(Pattern pattern, boolean globalMatch) {
		StringBuilder flagBuilder = new StringBuilder();
		// Only CASE_INSENSITIVE and MULTILINE are carried over; other Java flags such as DOTALL
		// are dropped.
		int flags = pattern.flags();
		// Flags are appended in the order i, m, g: a case-insensitive, multiline pattern with
		// globalMatch gives "img", and no flags gives an empty string.
		if ((flags & Pattern.CASE_INSENSITIVE) == Pattern.CASE_INSENSITIVE) {
			flagBuilder.append('i');
		}
		if ((flags & Pattern.MULTILINE) == Pattern.MULTILINE) {
			flagBuilder.append('m');
		}
		// 'g' has no Java counterpart and is chosen per constant; a global JavaScript RegExp keeps
		// lastIndex between test and exec calls.
		if (globalMatch) {
			flagBuilder.append('g');
		}
		return flagBuilder.toString();
	}

	/**
	 * Exposes a code fragment under a certain constant class name.
	 *
	 * @param constantClassName
	 *            the name of the constant class
	 * @param code
	 *            the code to expose
	 */
	private void exposeCode(String constantClassName, String code) {
		// For ts.commons.Regex this gives the file name ts.commons.Regex.js before the
		// generated-file prefix is applied.
		addClosureJavaScript(prefixGeneratedFilename(constantClassName + ".js"), EJavaScriptFileType.CODE_REQUIRED,
				code);
	}

}
