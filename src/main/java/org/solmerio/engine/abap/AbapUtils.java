package org.solmerio.engine.abap;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.string.StringUtils;

/** Helper functions for ABAP code and ABAP systems. */
public class AbapUtils {

	/** Encoding of the ZIP files exported from ABAP systems. */
	public static final Charset ABAP_ZIP_ENCODING = StandardCharsets.UTF_8;

	/** Encoding of ABAP source files. */
	public static final Charset ABAP_ENCODING = StandardCharsets.UTF_8;

	/** The value of ABAP_TRUE. */
	private static final char ABAP_TRUE = 'X';

	/** File extension of ABAP source files. */
	private static final String ABAP_EXTENSION = ".abap";

	/** Returns whether the given ABAP boolean character is ABAP_TRUE ('X'). */
	public static boolean toBoolean(char abapBool) {
		return Character.toUpperCase(abapBool) == ABAP_TRUE;
	}

	/** Converts to an ABAP boolean: "X" for true and " " for false. */
	public static String toAbapBool(boolean value) {
		if (value) {
			return String.valueOf(ABAP_TRUE);
		}
		return " ";
	}

	/** Normalizes an ABAP identifier: ABAP is case-insensitive and identifiers are stored in upper case. */
	public static String formatAbapIdentifier(String identifier) {
		return identifier.trim().toUpperCase();
	}

	/**
	 * Creates the element name for the ABAP file at the given uniform path. The type is the nearest enclosing
	 * directory that names an object type, the name is the file name without extension, e.g.
	 * <code>src/CLAS/ZCL_EXAMPLE/ZCL_EXAMPLE.abap</code> yields CLAS/ZCL_EXAMPLE.
	 * 
	 * @throws IllegalArgumentException
	 *             if the path contains no object type directory.
	 */
	public static UniqueAbapElementName createElementNameFromPath(String uniformPath) {
		String[] segments = uniformPath.split("/");
		String name = StringUtils.stripSuffix(segments[segments.length - 1], ABAP_EXTENSION);
		for (int i = segments.length - 2; i >= 0; i--) {
			for (EAbapObjectType type : EAbapObjectType.values()) {
				if (type.name().equals(segments[i])) {
					return new UniqueAbapElementName(name, type);
				}
			}
		}
		throw new IllegalArgumentException("Path does not denote an ABAP element: " + uniformPath);
	}

	/**
	 * Converts a list of Ant patterns (comma or line separated, with '*', '**' and '?') into line separated regular
	 * expressions, as expected by the export function in the ABAP system.
	 * 
	 * @throws IllegalArgumentException
	 *             if a pattern cannot be converted.
	 */
	public static String convertAntPatternList(String antPatterns) {
		List<String> regexes = new ArrayList<>();
		if (antPatterns == null) {
			return "";
		}
		for (String antPattern : antPatterns.split("[,\\n\\r]")) {
			String trimmed = antPattern.trim();
			if (trimmed.isEmpty()) {
				continue;
			}
			String regex = convertAntPattern(trimmed);
			// fails with an IllegalArgumentException (PatternSyntaxException) for invalid patterns
			Pattern.compile(regex);
			regexes.add(regex);
		}
		return String.join("\n", regexes);
	}

	/** Converts a single Ant pattern to a regular expression. */
	private static String convertAntPattern(String antPattern) {
		StringBuilder regex = new StringBuilder();
		for (int i = 0; i < antPattern.length(); i++) {
			char c = antPattern.charAt(i);
			if (c == '*') {
				if (i + 1 < antPattern.length() && antPattern.charAt(i + 1) == '*') {
					i++;
					if (i + 1 < antPattern.length() && antPattern.charAt(i + 1) == '/') {
						// "**/" matches any number of directories, including none
						i++;
						regex.append("(.*/)?");
					} else {
						regex.append(".*");
					}
				} else {
					regex.append("[^/]*");
				}
			} else if (c == '?') {
				regex.append("[^/]");
			} else if ("\\.[]{}()+-^$|".indexOf(c) >= 0) {
				regex.append('\\').append(c);
			} else {
				regex.append(c);
			}
		}
		return regex.toString();
	}
}
