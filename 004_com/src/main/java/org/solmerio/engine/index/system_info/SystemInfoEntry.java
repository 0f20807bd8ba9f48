package org.solmerio.engine.index.system_info;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.OptionalDouble;

/**
 * A system info property with a name, a display value and an optional numeric value.
 */
public class SystemInfoEntry implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** Formatting used for displaying system info. */
	private static final NumberFormat FORMAT = NumberFormat.getInstance(Locale.US);

	static {
		// Output has at most one fraction digit and no trailing zeros, with US grouping. For
		// example, 1234.56 gives "1,234.6" and 2.0 gives "2".
		FORMAT.setMaximumFractionDigits(1);
		FORMAT.setMinimumFractionDigits(0);
	}

	/** Name to display, e.g. "Used memory". */
	private final String name;

	/** String representation of the value to display, e.g. "1,234.5". */
	private final String value;

	/**
	 * Numeric representation of the property, or a negative value if this is a non-numeric value.
	 */
	private final double numericValue;

	/** Constructor for non-numeric values. */
	public SystemInfoEntry(String name, String value) {
		// -1 is the marker for "no numeric value".
		this(name, value, -1.0);
	}

	/** Constructor for numeric values, which also applies formatting. */
	public SystemInfoEntry(String name, double value) {
		// A negative value is still formatted for display, but getNumericValue reports it as
		// absent.
		this(name, FORMAT.format(value), value);
	}

	/** Constructor that contains information about the numeric value (may be <code>-1</code> if not present). */
	public SystemInfoEntry(String name, String value, double numericValue) {
		this.name = name;
		this.value = value;
		this.numericValue = numericValue;
	}

	/** Returns the key, e.g. "JVM name". */
	public String getName() {
		return name;
	}

	/** Returns the value, e.g. "1.0". */
	public String getValue() {
		return value;
	}

	/** Returns the value of this property as numeric, or empty if it is negative. */
	public OptionalDouble getNumericValue() {
		// Any negative value counts as absent, not only -1. Zero is a present value.
		if (numericValue < 0) {
			return OptionalDouble.empty();
		} else {
			return OptionalDouble.of(numericValue);
		}
	}
}
