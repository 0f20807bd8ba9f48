/*
 * Builds the JavaScript files of the client's base module on top of the files from the parent
 * class. It adds a perspective enum generated from the descriptor of each EMelnevoPerspective
 * constant, a constant holding the current version, and a style namespace generated from
 * css/generated.css. On the style path, generateStyleFromCSS finds each '.export-<name>{...}'
 * block and passes every declaration to insertAttribute. insertAttribute turns each 'name: value'
 * pair into a string constant, and camelCaseName derives the constant's name from the attribute
 * name.
 */
package com.melnevo.ui.base;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.ui.build.module.EJavaScriptFileType;
import com.melnevo.ui.build.module.FileBasedJavaScriptModuleBase;
import com.melnevo.ui.build.module.JavaScriptGenerationUtils;
import com.melnevo.ui.BundleContext;
import com.melnevo.ui.EMelnevoPerspective;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** The base module of the Edge client. */
public class MelnevoBaseJSModule extends FileBasedJavaScriptModuleBase {

	/** The namespace used for this module. */
	public static final String MELNEVO_BASE_NAMESPACE = "ts.base";

	/** Matches '.export-myclass {class_body}'. */
	private static final Pattern CSS_EXPORT_PATTERN = Pattern.compile("\\.export-(.+?)\\{(.*?)}");

	/** Matches ' my-attribute_1231: myvalue ' and provides groups for name and value . */
	private static final Pattern CSS_ATTRIBUTE_PATTERN = Pattern.compile("^\\s*([-a-zA-Z0-9_]+)\\s*:\\s*(.*?)\\s*$");

	/** The name of the generated class containing the style information. */
	private static final String STYLE_JS_NAME = "ts.Style";

	@Override
	protected void createJavaScriptFiles() throws SolmeRioException {
		super.createJavaScriptFiles();

		addGeneratedJavaScript(MelnevoPerspectiveRegistry.class, generatePerspectiveEnum());

		String versionName = "ts.version.EMelnevoVersion";
		// Emits e.g. "ts.version.EMelnevoVersion.CURRENT_VERSION = '<version>';" with the
		// version inside single quotes.
		String content = "goog.provide('" + versionName + "');\n" + "/** @const \n @type{string} */\n" + versionName
				+ ".CURRENT_VERSION = '" + EMelnevoVersion.CURRENT_VERSION + "';\n\n";
		addJavaScriptFile(createJavaScriptFileForClosure(EJavaScriptFileType.CODE_REQUIRED, versionName, content));

		File cssFile = BundleContext.getInstance().getResourceManager().getResourceAsFile("css/generated.css");
		try {
			addClosureJavaScript("gen:" + STYLE_JS_NAME + ".js", EJavaScriptFileType.CODE_REQUIRED,
					generateStyleFromCSS(FileSystemUtils.readFileUTF8(cssFile)));
		} catch (IOException e) {
			// A failure to read the CSS file is rethrown as SolmeRioException, so creating the
			// module's files fails as a whole.
			throw new SolmeRioException("Failed to load generated CSS file.", e);
		}
	}

	/** Uses generated enum objects to create a namespaced generated 'enum'. */
	private static String generatePerspectiveEnum() throws SolmeRioException {
		// values() keeps declaration order, so the generated literals follow the order of the
		// EMelnevoPerspective constants.
		List<MelnevoPerspectiveDescriptor> allPerspectiveDescriptors = Arrays.stream(
				EMelnevoPerspective.values())
				.map(EMelnevoPerspective::getPerspectiveDescriptor).collect(Collectors.toList());
		return JavaScriptGenerationUtils.generateEnumFromInstances(MelnevoPerspectiveDescriptor.class,
				allPerspectiveDescriptors, EMelnevoPerspective.class.getSimpleName(),
				MelnevoPerspectiveDescriptor::getEnumLiteral);
	}

	/** Generates a class containing for each CSS class a variable for each CSS attribute. */
	private static String generateStyleFromCSS(String css) {
		StringBuilder builder = new StringBuilder();

		builder.append("goog.provide('" + STYLE_JS_NAME + "');").append(StringUtils.LINE_SEPARATOR)
				.append(StringUtils.LINE_SEPARATOR);

		// The pattern's '.' does not match line breaks without DOTALL, so each export block must
		// lie on one line, as in minified CSS.
		Matcher cssClassMatcher = CSS_EXPORT_PATTERN.matcher(css);

		while (cssClassMatcher.find()) {
			// For example, '.export-panel{border-top-color: red; margin:0}' yields the namespace
			// ts.Style.panel with the constants borderTopColor = 'red' and margin = '0'.
			String baseName = STYLE_JS_NAME + "." + cssClassMatcher.group(1);

			builder.append("goog.provide('" + baseName + "');").append(StringUtils.LINE_SEPARATOR)
					.append(StringUtils.LINE_SEPARATOR);

			String content = cssClassMatcher.group(2);
			// Splitting on ';' leaves an empty or blank piece after a trailing semicolon;
			// insertAttribute drops such pieces.
			for (String attribute : content.split(";")) {
				insertAttribute(attribute, baseName, builder);
			}
		}

		return builder.toString();
	}

	/** Inserts a new CSS attribute into the builder. */
	private static void insertAttribute(String attribute, String baseName, StringBuilder builder) {
		Matcher attributeMatcher = CSS_ATTRIBUTE_PATTERN.matcher(attribute);

		// Pieces with no colon, or with a name containing characters other than letters, digits,
		// '-' and '_', are skipped.
		if (!attributeMatcher.matches()) {
			return;
		}

		builder.append("/** @type {string}" + StringUtils.LINE_SEPARATOR + "  * @const */"
				+ StringUtils.LINE_SEPARATOR);
		// Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
		// not doubled again; for example, a'b becomes 'a\'b'.
		builder.append(baseName + "." + camelCaseName(attributeMatcher.group(1)) + " = '"
				+ attributeMatcher.group(2).replace("\\", "\\\\").replace("'", "\\'")
				+ "';" + StringUtils.LINE_SEPARATOR + StringUtils.LINE_SEPARATOR);
	}

	/** Converts a dash-separated name into a camel case name. */
	private static String camelCaseName(String name) {
		StringBuilder builder = new StringBuilder();

		for (String part : name.split("-")) {
			// A leading dash or a double dash produces empty parts, which are skipped; for
			// example, '-webkit-box-shadow' splits into '', 'webkit', 'box' and 'shadow', giving
			// webkitBoxShadow.
			if (part.isEmpty()) {
				continue;
			}

			if (builder.length() == 0) {
				// The first non-empty part keeps its case, and each later part gets an upper-case
				// first letter.
				builder.append(part);
			} else {
				builder.append(part.substring(0, 1).toUpperCase());
				builder.append(part.substring(1));
			}

		}

		return builder.toString();
	}
}
