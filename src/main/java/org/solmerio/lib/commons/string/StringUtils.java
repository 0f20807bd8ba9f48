package org.solmerio.lib.commons.string;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Utility methods for strings. */
public class StringUtils {

	/** The empty string. */
	public static final String EMPTY_STRING = "";

	/** The line separator of the platform. */
	public static final String LINE_SEPARATOR = System.lineSeparator();

	/** The separator used by {@link #concat(Iterable)} and {@link #concat(Object[])}. */
	private static final String DEFAULT_SEPARATOR = " ";

	/** Matches any kind of line break: \r\n, \n or \r. */
	private static final Pattern LINE_BREAK_PATTERN = Pattern.compile("\r\n|\n|\r");

	/** Matches whitespace at the start of a line. */
	private static final Pattern LEADING_WHITESPACE_PATTERN = Pattern.compile("(?m)^[ \\t]+");

	/** Matches any whitespace. */
	private static final Pattern WHITESPACE_PATTERN = Pattern.compile("\\s+");

	/** The characters of hexadecimal numbers. */
	private static final char[] HEX_CHARACTERS = "0123456789ABCDEF".toCharArray();

	/** The characters used by {@link #randomString(int)}. */
	private static final String RANDOM_CHARACTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

	/** Random generator used by {@link #randomString(int)}. */
	private static final SecureRandom RANDOM = new SecureRandom();

	/** Returns whether the string is null, empty or only whitespace. */
	public static boolean isEmpty(String string) {
		return string == null || string.trim().isEmpty();
	}

	/** Returns the empty string if the string is null, otherwise the string. */
	public static String emptyIfNull(String string) {
		if (string == null) {
			return EMPTY_STRING;
		}
		return string;
	}

	/** Returns the default if the string is null, otherwise the string. */
	public static String defaultIfNull(String string, String defaultValue) {
		if (string == null) {
			return defaultValue;
		}
		return string;
	}

	/** Returns the default if the string is null or empty, otherwise the string. */
	public static String defaultIfNullOrEmpty(String string, String defaultValue) {
		if (isEmpty(string)) {
			return defaultValue;
		}
		return string;
	}

	/** Joins the string forms of the elements with a space. */
	public static String concat(Iterable<?> iterable) {
		return concat(iterable, DEFAULT_SEPARATOR);
	}

	/** Joins the string forms of the elements with a space. */
	public static String concat(Object[] array) {
		return concat(array, DEFAULT_SEPARATOR);
	}

	/** Joins the string forms of the elements with the separator. Returns null for null. */
	public static String concat(Iterable<?> iterable, String separator) {
		if (iterable == null) {
			return null;
		}
		return concat(iterable.iterator(), separator);
	}

	/** Joins the string forms of the remaining elements of the iterator with the separator. */
	public static String concat(Iterator<?> iterator, String separator) {
		if (iterator == null) {
			return null;
		}
		StringBuilder builder = new StringBuilder();
		while (iterator.hasNext()) {
			builder.append(iterator.next());
			if (iterator.hasNext()) {
				builder.append(separator);
			}
		}
		return builder.toString();
	}

	/** Joins the string forms of the elements with the separator. Returns null for null. */
	public static String concat(Object[] array, String separator) {
		if (array == null) {
			return null;
		}
		return concat(Arrays.asList(array), separator);
	}

	/** Returns the string without the prefix, or the string itself if it does not start with it. */
	public static String stripPrefix(String string, String prefix) {
		if (string.startsWith(prefix)) {
			return string.substring(prefix.length());
		}
		return string;
	}

	/**
	 * Returns the string without the prefix, compared ignoring case, or the string itself if it
	 * does not start with it.
	 */
	public static String stripPrefixIgnoreCase(String string, String prefix) {
		if (startsWithIgnoreCase(string, prefix)) {
			return string.substring(prefix.length());
		}
		return string;
	}

	/** Returns the string without the suffix, or the string itself if it does not end with it. */
	public static String stripSuffix(String string, String suffix) {
		if (string.endsWith(suffix)) {
			return string.substring(0, string.length() - suffix.length());
		}
		return string;
	}

	/** Removes all leading and trailing occurrences of the given string. */
	public static String strip(String string, String toStrip) {
		if (toStrip.isEmpty()) {
			return string;
		}
		String result = string;
		while (result.startsWith(toStrip)) {
			result = result.substring(toStrip.length());
		}
		while (result.endsWith(toStrip)) {
			result = result.substring(0, result.length() - toStrip.length());
		}
		return result;
	}

	/** Returns whether the string starts with the prefix, ignoring case. */
	public static boolean startsWithIgnoreCase(String string, String prefix) {
		return string.regionMatches(true, 0, prefix, 0, prefix.length());
	}

	/** Returns whether the string starts with one of the prefixes. */
	public static boolean startsWithOneOf(String string, String... prefixes) {
		for (String prefix : prefixes) {
			if (string.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether the string ends with one of the suffixes. */
	public static boolean endsWithOneOf(String string, String... suffixes) {
		for (String suffix : suffixes) {
			if (string.endsWith(suffix)) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether the string contains one of the strings. */
	public static boolean containsOneOf(String string, String... strings) {
		return containsOneOf(string, Arrays.asList(strings));
	}

	/** Returns whether the string contains one of the strings. */
	public static boolean containsOneOf(String string, Collection<String> strings) {
		for (String contained : strings) {
			if (string.contains(contained)) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether the string contains all of the strings. */
	public static boolean containsAll(String string, String... strings) {
		for (String contained : strings) {
			if (!string.contains(contained)) {
				return false;
			}
		}
		return true;
	}

	/** Returns the string with the suffix appended, unless it already ends with it. */
	public static String ensureEndsWith(String string, String suffix) {
		if (string.endsWith(suffix)) {
			return string;
		}
		return string + suffix;
	}

	/** Returns the string with the prefix prepended, unless it already starts with it. */
	public static String ensureStartsWith(String string, String prefix) {
		if (string.startsWith(prefix)) {
			return string;
		}
		return prefix + string;
	}

	/**
	 * Returns the prefix, the separator and the string joined. If the prefix is empty, the string
	 * alone is returned.
	 */
	public static String addPrefix(String string, String separator, String prefix) {
		if (isEmpty(prefix)) {
			return string;
		}
		return prefix + separator + string;
	}

	/** Returns the string with a first upper case letter. */
	public static String capitalize(String string) {
		if (string == null || string.isEmpty()) {
			return string;
		}
		return Character.toUpperCase(string.charAt(0)) + string.substring(1);
	}

	/** Returns the string with a first lower case letter. */
	public static String decapitalize(String string) {
		if (string == null || string.isEmpty()) {
			return string;
		}
		return Character.toLowerCase(string.charAt(0)) + string.substring(1);
	}

	/** Returns the string with a first upper case letter and all other letters lower case. */
	public static String toFirstUpper(String string) {
		if (string == null || string.isEmpty()) {
			return string;
		}
		return Character.toUpperCase(string.charAt(0)) + string.substring(1).toLowerCase();
	}

	/**
	 * Returns the string cut to the maximal length, ending with the given suffix if it was cut.
	 * The suffix counts towards the length.
	 */
	public static String truncate(String string, int maxLength, String suffix) {
		if (string == null || string.length() <= maxLength) {
			return string;
		}
		int keep = Math.max(0, maxLength - suffix.length());
		return string.substring(0, keep) + suffix;
	}

	/** Returns the string cut to the maximal length, ending with "..." if it was cut. */
	public static String truncateWithThreeDots(String string, int maxLength) {
		return truncate(string, maxLength, "...");
	}

	/** Returns the string cut to the maximal length, ending with "..." if it was cut. */
	public static String abbreviate(String string, int maxLength) {
		return truncateWithThreeDots(string, maxLength);
	}

	/** Returns the part of the string before the first occurrence of the separator. */
	public static String getFirstPart(String string, char separator) {
		return getFirstPart(string, String.valueOf(separator));
	}

	/**
	 * Returns the part of the string before the first occurrence of the separator, or the whole
	 * string if it does not hold the separator.
	 */
	public static String getFirstPart(String string, String separator) {
		int index = string.indexOf(separator);
		if (index < 0) {
			return string;
		}
		return string.substring(0, index);
	}

	/**
	 * Returns the part of the string after the last occurrence of the separator, or the whole
	 * string if it does not hold the separator.
	 */
	public static String getLastPart(String string, char separator) {
		int index = string.lastIndexOf(separator);
		if (index < 0) {
			return string;
		}
		return string.substring(index + 1);
	}

	/**
	 * Returns the part of the string before the last occurrence of the separator, or the whole
	 * string if it does not hold the separator.
	 */
	public static String removeLastPart(String string, char separator) {
		int index = string.lastIndexOf(separator);
		if (index < 0) {
			return string;
		}
		return string.substring(0, index);
	}

	/** Returns the first line of the string. */
	public static String getFirstLine(String string) {
		if (string == null) {
			return null;
		}
		return LINE_BREAK_PATTERN.split(string, 2)[0];
	}

	/** Splits the string into lines at any kind of line break. */
	public static String[] splitLines(String string) {
		if (string == null) {
			return new String[0];
		}
		return LINE_BREAK_PATTERN.split(string, -1);
	}

	/** Splits the string into a list of lines at any kind of line break. */
	public static List<String> splitLinesAsList(String string) {
		return new ArrayList<>(Arrays.asList(splitLines(string)));
	}

	/** Returns the number of lines of the string (the number of line breaks plus one). */
	public static int countLines(String string) {
		return splitLines(string).length;
	}

	/** Returns how often the character occurs in the string. */
	public static int countCharacter(String string, char character) {
		int count = 0;
		for (int i = 0; i < string.length(); i++) {
			if (string.charAt(i) == character) {
				count++;
			}
		}
		return count;
	}

	/** Replaces all kinds of line breaks by the given line break. */
	public static String replaceLineBreaks(String string, String lineBreak) {
		return LINE_BREAK_PATTERN.matcher(string).replaceAll(Matcher.quoteReplacement(lineBreak));
	}

	/** Replaces all kinds of line breaks by \n. */
	public static String normalizeLineSeparatorsPlatformIndependent(String string) {
		return replaceLineBreaks(string, "\n");
	}

	/** Removes all whitespace from the string. */
	public static String removeWhitespace(String string) {
		return WHITESPACE_PATTERN.matcher(string).replaceAll(EMPTY_STRING);
	}

	/** Removes spaces and tabs at the start of each line. */
	public static String removeWhitespaceAtBeginningOfLine(String string) {
		return LEADING_WHITESPACE_PATTERN.matcher(string).replaceAll(EMPTY_STRING);
	}

	/** Removes all double quotes from the string. */
	public static String removeDoubleQuotes(String string) {
		return string.replace("\"", EMPTY_STRING);
	}

	/**
	 * Prefixes each line of the string. If skipEmptyLines is true, empty lines stay without
	 * prefix.
	 */
	public static String prefixLines(String string, String prefix, boolean skipEmptyLines) {
		String[] lines = splitLines(string);
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < lines.length; i++) {
			if (i > 0) {
				builder.append(LINE_SEPARATOR);
			}
			if (!skipEmptyLines || !lines[i].isEmpty()) {
				builder.append(prefix);
			}
			builder.append(lines[i]);
		}
		return builder.toString();
	}

	/** Returns the string reversed. */
	public static String reverse(String string) {
		return new StringBuilder(string).reverse().toString();
	}

	/** Returns a string of the given length holding only the character. */
	public static String fillString(int length, char character) {
		char[] characters = new char[Math.max(0, length)];
		Arrays.fill(characters, character);
		return new String(characters);
	}

	/** Returns the word with an "s" appended unless the count is one. */
	public static String pluralize(String word, int count) {
		if (count == 1) {
			return word;
		}
		return word + "s";
	}

	/** Returns a new list of the strings in lower case. */
	public static List<String> lowercaseList(Collection<String> strings) {
		List<String> result = new ArrayList<>(strings.size());
		for (String string : strings) {
			result.add(string.toLowerCase());
		}
		return result;
	}

	/**
	 * Returns the name itself if it is not among the used names, otherwise the name with the
	 * smallest number suffix ("name1", "name2", ...) that is not used.
	 */
	public static String createUniqueName(String name, Set<String> usedNames) {
		if (!usedNames.contains(name)) {
			return name;
		}
		int suffix = 1;
		while (usedNames.contains(name + suffix)) {
			suffix++;
		}
		return name + suffix;
	}

	/**
	 * Splits the string at the separator, except where the separator is escaped by a backslash.
	 * Escaping backslashes are removed from the parts.
	 */
	public static List<String> splitWithEscapeCharacter(String string, String separator) {
		List<String> result = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		int i = 0;
		while (i < string.length()) {
			char character = string.charAt(i);
			if (character == '\\' && i + 1 < string.length()) {
				current.append(string.charAt(i + 1));
				i += 2;
			} else if (string.startsWith(separator, i)) {
				result.add(current.toString());
				current.setLength(0);
				i += separator.length();
			} else {
				current.append(character);
				i++;
			}
		}
		result.add(current.toString());
		return result;
	}

	/** Returns a random string of letters and digits with the given length. */
	public static String randomString(int length) {
		StringBuilder builder = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			builder.append(RANDOM_CHARACTERS.charAt(RANDOM.nextInt(RANDOM_CHARACTERS.length())));
		}
		return builder.toString();
	}

	/** Returns the stack trace of the throwable as a string. */
	public static String obtainStackTrace(Throwable throwable) {
		StringWriter writer = new StringWriter();
		throwable.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/** Returns the UTF-8 bytes of the string. */
	public static byte[] stringToBytes(String string) {
		return string.getBytes(StandardCharsets.UTF_8);
	}

	/** Returns the string of the UTF-8 bytes. */
	public static String bytesToString(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/** Returns the bytes as a string of hexadecimal digits, two per byte. */
	public static String encodeAsHex(byte[] bytes) {
		char[] result = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			result[2 * i] = HEX_CHARACTERS[(bytes[i] >> 4) & 0xF];
			result[2 * i + 1] = HEX_CHARACTERS[bytes[i] & 0xF];
		}
		return new String(result);
	}

	/** Returns the bytes of a string of hexadecimal digits, two per byte. */
	public static byte[] decodeFromHex(String hex) {
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("Hex string must have an even length: " + hex);
		}
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return result;
	}
}
