package org.solmerio.lib.commons.math;

import java.util.Collection;

/** Utility methods for numbers. */
public class MathUtils {

	/** Returns the smallest of the numbers. Throws an {@link IllegalArgumentException} for none. */
	public static double min(Collection<? extends Number> numbers) {
		checkNotEmpty(numbers);
		return numbers.stream().mapToDouble(Number::doubleValue).min().getAsDouble();
	}

	/** Returns the largest of the numbers. Throws an {@link IllegalArgumentException} for none. */
	public static double max(Collection<? extends Number> numbers) {
		checkNotEmpty(numbers);
		return numbers.stream().mapToDouble(Number::doubleValue).max().getAsDouble();
	}

	/** Throws an {@link IllegalArgumentException} if the collection is empty. */
	private static void checkNotEmpty(Collection<?> numbers) {
		if (numbers.isEmpty()) {
			throw new IllegalArgumentException("Expected at least one number");
		}
	}
}
