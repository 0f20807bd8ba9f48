package org.solmerio.engine.persistence.index.keyed;

import java.time.Instant;
import java.time.format.DateTimeParseException;

/**
 * The types under which the fields of keyed objects are stored and queried (see {@link KeyedObjectDescriber}).
 */
public enum EKeyedObjectType {

	/** Text, compared as string. */
	STRING,

	/** A number, compared numerically. */
	NUMBER,

	/** A point in time, stored as milliseconds since the epoch and compared numerically. */
	DATE,

	/** <code>true</code> or <code>false</code>. */
	BOOLEAN;

	/**
	 * Converts the textual value of a field to the value of this type. Returns {@code null} if the text is
	 * {@code null} or no valid value of this type.
	 */
	public Object convert(String text) {
		if (text == null) {
			return null;
		}
		switch (this) {
		case NUMBER:
			return parseNumber(text);
		case DATE:
			Double milliseconds = parseNumber(text);
			if (milliseconds != null) {
				return milliseconds;
			}
			try {
				return (double) Instant.parse(text.trim()).toEpochMilli();
			} catch (DateTimeParseException e) {
				return null;
			}
		case BOOLEAN:
			if ("true".equalsIgnoreCase(text.trim()) || "false".equalsIgnoreCase(text.trim())) {
				return Boolean.parseBoolean(text.trim());
			}
			return null;
		default:
			return text;
		}
	}

	/** Returns the number of the text, or {@code null}. */
	private static Double parseNumber(String text) {
		try {
			return Double.valueOf(text.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
