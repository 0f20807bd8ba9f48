package com.melnevo.core.migration;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.string.StringUtils;
import org.w3c.dom.Document;

public class MigrationUtils {

	/** Rename an element in some XML content */
	public static String renameElement(String oldElementName, String newElementName, String xml) {
		StringBuffer sb = new StringBuffer();
		// Matches opening and closing tags. The name must be followed by whitespace, '/>' or '>', so
		// renaming "foo" leaves "<foobar>" untouched. Attributes up to the first '>' are kept.
		Matcher m = Pattern.compile("(</?)" + Pattern.quote(oldElementName) + "(\\s.*?>|/?>)", Pattern.DOTALL)
				.matcher(xml);
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + newElementName + m.group(2)));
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

	/**
	 * Renames the classes in a Java serialization stream: entry i of the old names becomes entry i of
	 * the new names.
	 */
	public static byte[] renameClasses(byte[] serialized, String[] oldClassNames, String[] newClassNames)
			throws StorageException {
		try {
			SerializedEntityPool pool = SerializedEntityParser.parse(serialized);
			for (int i = 0; i < oldClassNames.length; i++) {
				pool.renameClass(oldClassNames[i], newClassNames[i]);
			}
			return SerializedEntitySerializer.serializeToBytes(pool.getRootEntities());
		} catch (IOException e) {
			throw new StorageException("Could not rename the classes of a serialized value", e);
		}
	}

	public static Set<String> getLanguages(Document document) {
		// Reads only the first languages element, and a document without one fails with
		// NullPointerException. Example: "A, B\nC," gives {A, B, C}.
		return Arrays
				.asList(document.getElementsByTagName("languages").item(0).getTextContent().split(",|\\n")).stream()
				.map(String::trim).filter(s -> !StringUtils.isEmpty(s)).collect(Collectors.toSet());
	}
}
