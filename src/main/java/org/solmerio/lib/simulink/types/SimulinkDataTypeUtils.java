package org.solmerio.lib.simulink.types;

import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.simulink.model.SimulinkBlock;

/** Utility methods for the data types of Simulink signals. */
public class SimulinkDataTypeUtils {

	/** The built-in data types, ordered by the largest value they can hold. */
	private static final List<String> BUILT_IN_TYPES_BY_RANGE = List.of("boolean", "int8", "uint8", "int16",
			"half", "uint16", "int32", "uint32", "int64", "uint64", "single", "double");

	/** Matches a cast of a value to a built-in type, e.g. "int8(3)"; the first group is the type. */
	private static final Pattern CAST_PATTERN = Pattern
			.compile("^(double|single|half|u?int(?:8|16|32|64)|boolean|logical)\\s*\\(");

	/** Matches fixdt(signed, wordLength, fractionLength) or fixdt(signed, wordLength, slope, bias). */
	private static final Pattern FIXDT_PATTERN = Pattern
			.compile("(?i)fixdt\\s*\\(\\s*([^,\\)]+)\\s*(?:,\\s*([^,\\)]+))?\\s*(?:,\\s*([^,\\)]+))?\\s*(?:,\\s*([^,\\)]+))?\\)");

	/** Returns the output data type as given in the block parameter "OutDataTypeStr" (or <code>null</code>). */
	public static String getUnresolvedOutputDataType(SimulinkBlock block) {
		return block.getParameter("OutDataTypeStr");
	}

	/** Returns whether the given type is one of the built-in Simulink data types. */
	public static boolean isBuiltInDataType(String dataType) {
		return dataType != null && BUILT_IN_TYPES_BY_RANGE.contains(dataType.trim());
	}

	/**
	 * Returns the built-in type that stores values of the given fixed point type (fixdt(...)): the smallest signed or
	 * unsigned integer type with at least the word length.
	 *
	 * @param scaledAsDouble
	 *            whether scaled types (with fraction length or slope/bias) are mapped to "double" instead of their
	 *            storage integer type
	 * @return the type, or the given type itself if it is not a fixdt expression
	 */
	public static String getRealDataTypeOfFixedDataType(String fixedDataType, boolean scaledAsDouble) {
		if (fixedDataType == null) {
			return null;
		}
		Matcher matcher = FIXDT_PATTERN.matcher(fixedDataType);
		if (!matcher.find()) {
			return fixedDataType;
		}
		String first = stripQuotes(matcher.group(1));
		if (matcher.group(2) == null) {
			// fixdt('double'), fixdt('single'), fixdt('boolean')
			return first;
		}
		boolean signed = !"0".equals(first) && !"false".equalsIgnoreCase(first);
		int wordLength;
		try {
			wordLength = (int) Double.parseDouble(matcher.group(2).trim());
		} catch (NumberFormatException e) {
			return fixedDataType;
		}
		boolean scaled = matcher.group(4) != null || (matcher.group(3) != null && !isZero(matcher.group(3)));
		if (scaled && scaledAsDouble) {
			return "double";
		}
		String prefix = "int";
		if (!signed) {
			prefix = "uint";
		}
		for (int bits : new int[] { 8, 16, 32, 64 }) {
			if (wordLength <= bits) {
				return prefix + bits;
			}
		}
		return "double";
	}

	/** Returns whether the text is a number equal to zero. */
	private static boolean isZero(String text) {
		try {
			return Double.parseDouble(text.trim()) == 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** Removes surrounding single or double quotes and whitespace. */
	private static String stripQuotes(String text) {
		return text.trim().replaceAll("^['\"]|['\"]$", "");
	}

	/** Returns the value of a Constant block (parameter "Value"), trimmed; <code>null</code> if not set. */
	public static String getInherentValueOfConstant(SimulinkBlock block) {
		String value = block.getParameter("Value");
		if (value == null) {
			return null;
		}
		return value.trim();
	}

	/**
	 * Determines the data type of a MATLAB value expression: casts such as "int8(3)" give their type, "true"/"false"
	 * give "boolean", quoted text gives "char" or "string", and anything else gives MATLAB's default "double".
	 */
	public static String determineDataTypeOfValue(String value) {
		if (value == null) {
			return "double";
		}
		String trimmed = value.trim();
		Matcher matcher = CAST_PATTERN.matcher(trimmed);
		if (matcher.find()) {
			String type = matcher.group(1);
			if ("logical".equals(type)) {
				return "boolean";
			}
			return type;
		}
		if ("true".equals(trimmed) || "false".equals(trimmed)) {
			return "boolean";
		}
		if (trimmed.startsWith("'")) {
			return "char";
		}
		if (trimmed.startsWith("\"")) {
			return "string";
		}
		return "double";
	}

	/**
	 * Selects the type with the largest range among the given types (by the largest value the type can hold).
	 * Built-in types are preferred over others; returns <code>null</code> if the collection is empty.
	 */
	public static String selectDataTypeWithLargestRange(Collection<String> dataTypes) {
		String best = null;
		int bestRank = Integer.MIN_VALUE;
		for (String dataType : dataTypes) {
			if (dataType == null) {
				continue;
			}
			int rank = BUILT_IN_TYPES_BY_RANGE.indexOf(dataType.trim());
			if (best == null || rank > bestRank) {
				best = dataType;
				bestRank = rank;
			}
		}
		return best;
	}
}
