package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.Objects;

/**
 * A simple pair of two values. Pairs are compared by both values.
 *
 * @param <S>
 *            type of the first value
 * @param <T>
 *            type of the second value
 */
public class Pair<S, T> implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** The first value. */
	protected S first;

	/** The second value. */
	protected T second;

	/** Constructor. */
	public Pair(S first, T second) {
		this.first = first;
		this.second = second;
	}

	/** Creates a pair of the two values. */
	public static <S, T> Pair<S, T> createPair(S first, T second) {
		return new Pair<>(first, second);
	}

	/** Returns the first value. */
	public S getFirst() {
		return first;
	}

	/** Returns the second value. */
	public T getSecond() {
		return second;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Pair)) {
			return false;
		}
		Pair<?, ?> other = (Pair<?, ?>) obj;
		return Objects.equals(first, other.first) && Objects.equals(second, other.second);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(first, second);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "(" + first + "," + second + ")";
	}
}
