package com.melnevo.core.migration;

import java.util.Arrays;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.string.StringUtils;
import org.w3c.dom.Document;

public class MigrationUtils {

	/** Rename an element in some XML content */
	public static String renameElement(String oldElementName, String newElementName, String xml) {
		StringBuffer sb = new StringBuffer();
		// Matches opening and closing tags. The name must be followed by whitespace or '>', so
		// renaming "foo" leaves "<foobar>" untouched. Attributes up to the first '>' are kept.
		Matcher m = Pattern.compile("(</?)" + Pattern.quote(oldElementName) + "(\\s.*?>|>)").matcher(xml);
		while (m.find()) {
			m.appendReplacement(sb, m.group(1) + newElementName + m.group(2));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Replaces the values of all attributes named `class` from the `oldClassName` to
	 * the `newClassName`.
	 */
	public static String renameClass(String oldClassName, String newClassName, String xml) {
		String oldClassAttributeRegex = "class=\"" + Pattern.quote(oldClassName) + "\"";
		// Pattern.quote and quoteReplacement keep special characters in both names literal. Only
		// exact double-quoted values match.
		String newClassAttribute = "class=\"" + Matcher.quoteReplacement(newClassName) + "\"";
		return xml.replaceAll(oldClassAttributeRegex, newClassAttribute);
	}

	public static Set<String> getLanguages(Document document) {
		// Reads only the first languages element, and a document without one fails with
		// NullPointerException. Example: "A, B\nC," gives {A, B, C}.
		Set<String> languages = Arrays
				.asList(document.getElementsByTagName("languages").item(0).getTextContent().split(",|\\n")).stream()
				.map(String::trim).filter(s -> !StringUtils.isEmpty(s)).collect(Collectors.toSet());
		return languages;
	}
}
