package org.solmerio.engine.commons;

import java.util.Objects;

/** Small utility methods used throughout the engine. */
public class CommonUtils {

	/** Returns whether the value equals one of the candidates. */
	@SafeVarargs
	public static <T> boolean isOneOf(T value, T... candidates) {
		for (T candidate : candidates) {
			if (Objects.equals(value, candidate)) {
				return true;
			}
		}
		return false;
	}
}
