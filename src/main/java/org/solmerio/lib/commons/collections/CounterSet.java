package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

/**
 * Counts how often each element occurs. Elements that were never counted have the value zero.
 *
 * @param <E>
 *            type of the counted elements
 */
public class CounterSet<E> implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** The counts by element. */
	private final Map<E, Integer> counts = new LinkedHashMap<>();

	/** Creates an empty counter set. */
	public CounterSet() {
		// empty
	}

	/** Creates a counter set that counts each element of the collection once per occurrence. */
	public CounterSet(Collection<? extends E> elements) {
		for (E element : elements) {
			inc(element);
		}
	}

	/** Increases the count of the element by one. Returns the new count. */
	public int inc(E element) {
		return inc(element, 1);
	}

	/** Increases the count of the element by the amount. Returns the new count. */
	public int inc(E element, int amount) {
		return counts.merge(element, amount, Integer::sum);
	}

	/** Increases the count of each element of the collection by one. */
	public void incAll(Collection<? extends E> elements) {
		incAll(elements, 1);
	}

	/**
	 * Increases the count of each element of the collection by the amount. An amount of zero adds
	 * the elements with count zero if they were not counted yet.
	 */
	public void incAll(Collection<? extends E> elements, int amount) {
		for (E element : elements) {
			inc(element, amount);
		}
	}

	/** Removes all elements for which the predicate on element and count holds. */
	public void removeIf(BiPredicate<? super E, ? super Integer> predicate) {
		counts.entrySet().removeIf(entry -> predicate.test(entry.getKey(), entry.getValue()));
	}

	/** Returns a new map from the counted elements to their counts. */
	public Map<E, Integer> toMap() {
		return new LinkedHashMap<>(counts);
	}

	/** Adds the counts of the other counter set to this one. */
	public void add(CounterSet<? extends E> other) {
		for (Map.Entry<? extends E, Integer> entry : other.counts.entrySet()) {
			inc(entry.getKey(), entry.getValue());
		}
	}

	/** Returns the count of the element, zero if it was never counted. */
	public int getValue(E element) {
		return counts.getOrDefault(element, 0);
	}

	/** Returns whether the element was counted. */
	public boolean contains(E element) {
		return counts.containsKey(element);
	}

	/** Removes the element and its count. */
	public void remove(E element) {
		counts.remove(element);
	}

	/** Removes all elements. */
	public void clear() {
		counts.clear();
	}

	/** Returns the counted elements. */
	public UnmodifiableSet<E> getKeys() {
		return CollectionUtils.asUnmodifiable(counts.keySet());
	}

	/** Returns the counted elements, those with the highest count first. */
	public List<E> getKeysByValueDescending() {
		List<E> result = new ArrayList<>(counts.keySet());
		result.sort((first, second) -> Integer.compare(getValue(second), getValue(first)));
		return result;
	}

	/** Returns the sum of all counts. */
	public int getTotal() {
		int total = 0;
		for (int count : counts.values()) {
			total += count;
		}
		return total;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof CounterSet && counts.equals(((CounterSet<?>) obj).counts);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return counts.hashCode();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return counts.toString();
	}
}
