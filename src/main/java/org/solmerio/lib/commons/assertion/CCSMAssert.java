package org.solmerio.lib.commons.assertion;

import java.util.Collection;
import java.util.function.Supplier;

/**
 * Assertions that hold always, not only with assertions enabled. A failed assertion throws an
 * {@link AssertionError}.
 */
public class CCSMAssert {

	/** Throws an {@link AssertionError} with the message if the condition is false. */
	public static void isTrue(boolean condition, String message) {
		if (!condition) {
			throw new AssertionError(message);
		}
	}

	/**
	 * Throws an {@link AssertionError} if the condition is false. The message is only built then.
	 */
	public static void isTrue(boolean condition, Supplier<String> messageSupplier) {
		if (!condition) {
			throw new AssertionError(messageSupplier.get());
		}
	}

	/** Throws an {@link AssertionError} with the message if the condition is true. */
	public static void isFalse(boolean condition, String message) {
		isTrue(!condition, message);
	}

	/**
	 * Throws an {@link AssertionError} if the condition is true. The message is only built then.
	 */
	public static void isFalse(boolean condition, Supplier<String> messageSupplier) {
		isTrue(!condition, messageSupplier);
	}

	/** Throws an {@link AssertionError} if the object is null. */
	public static void isNotNull(Object object) {
		isNotNull(object, "Object must not be null");
	}

	/** Throws an {@link AssertionError} with the message if the object is null. */
	public static void isNotNull(Object object, String message) {
		isTrue(object != null, message);
	}

	/**
	 * Throws an {@link AssertionError} if the object is null. The message is only built then.
	 */
	public static void isNotNull(Object object, Supplier<String> messageSupplier) {
		isTrue(object != null, messageSupplier);
	}

	/** Throws an {@link AssertionError} with the message if the string is null or empty. */
	public static void isNotEmpty(String string, String message) {
		isTrue(string != null && !string.isEmpty(), message);
	}

	/** Throws an {@link AssertionError} with the message if the collection is null or empty. */
	public static void isNotEmpty(Collection<?> collection, String message) {
		isTrue(collection != null && !collection.isEmpty(), message);
	}

	/** Throws an {@link AssertionError} if the object is not an instance of the class. */
	public static void isInstanceOf(Object object, Class<?> type) {
		isNotNull(object, "Object must not be null");
		isTrue(type.isInstance(object),
				"Expected an instance of " + type.getName() + " but got " + object.getClass().getName());
	}

	/**
	 * Returns the object cast to the class. Throws an {@link AssertionError} if it is not an
	 * instance of the class. Null is returned as null.
	 */
	public static <T> T checkedCast(Object object, Class<T> type) {
		if (object == null) {
			return null;
		}
		isInstanceOf(object, type);
		return type.cast(object);
	}

	/** Throws an {@link AssertionError} with the message. */
	public static void fail(String message) {
		throw new AssertionError(message);
	}

	/** Throws an {@link AssertionError} with the message and the cause. */
	public static void fail(String message, Throwable cause) {
		throw new AssertionError(message, cause);
	}
}
