package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * A list of pairs, stored as two parallel lists. This saves the pair objects and gives fast access
 * to the first and second values at an index.
 *
 * @param <S>
 *            type of the first values
 * @param <T>
 *            type of the second values
 */
public class PairList<S, T> implements Iterable<Pair<S, T>>, Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** The first values. */
	private final ArrayList<S> firstElements;

	/** The second values. */
	private final ArrayList<T> secondElements;

	/** Creates an empty list. */
	public PairList() {
		this(16);
	}

	/** Creates an empty list with the given initial capacity. */
	public PairList(int initialCapacity) {
		firstElements = new ArrayList<>(initialCapacity);
		secondElements = new ArrayList<>(initialCapacity);
	}

	/** Copy constructor. */
	public PairList(PairList<? extends S, ? extends T> other) {
		this(other.size());
		addAll(other);
	}

	/** Creates a list holding the entries of the given map, in its iteration order. */
	public PairList(Map<? extends S, ? extends T> map) {
		this(map.size());
		for (Map.Entry<? extends S, ? extends T> entry : map.entrySet()) {
			add(entry.getKey(), entry.getValue());
		}
	}

	/** Creates a list with a single entry. */
	public static <S, T> PairList<S, T> from(S first, T second) {
		PairList<S, T> result = new PairList<>(1);
		result.add(first, second);
		return result;
	}

	/** Creates a list holding the entries of the given map. */
	public static <S, T> PairList<S, T> fromMap(Map<? extends S, ? extends T> map) {
		return new PairList<>(map);
	}

	/** Creates an empty list. */
	public static <S, T> PairList<S, T> emptyPairList() {
		return new PairList<>(0);
	}

	/**
	 * Creates a list from two lists of equal size: the i-th entry pairs the i-th elements of both.
	 */
	public static <S, T> PairList<S, T> zip(List<? extends S> firstValues, List<? extends T> secondValues) {
		if (firstValues.size() != secondValues.size()) {
			throw new IllegalArgumentException("Lists must have the same size to be zipped, but had "
					+ firstValues.size() + " and " + secondValues.size());
		}
		PairList<S, T> result = new PairList<>(firstValues.size());
		Iterator<? extends T> secondIterator = secondValues.iterator();
		for (S first : firstValues) {
			result.add(first, secondIterator.next());
		}
		return result;
	}

	/** Returns a collector that gathers a stream of pairs into a pair list. */
	public static <S, T> Collector<Pair<S, T>, ?, PairList<S, T>> toPairList() {
		return Collector.of(PairList::new, PairList::add, (left, right) -> {
			left.addAll(right);
			return left;
		});
	}

	/** Returns whether the list is empty. */
	public boolean isEmpty() {
		return firstElements.isEmpty();
	}

	/** Returns the number of entries. */
	public int size() {
		return firstElements.size();
	}

	/** Adds an entry. */
	public void add(S first, T second) {
		firstElements.add(first);
		secondElements.add(second);
	}

	/** Adds the values of the pair as an entry. */
	public void add(Pair<? extends S, ? extends T> pair) {
		add(pair.getFirst(), pair.getSecond());
	}

	/** Adds all entries of the other list. */
	public void addAll(PairList<? extends S, ? extends T> other) {
		firstElements.addAll(other.firstElements);
		secondElements.addAll(other.secondElements);
	}

	/** Removes all entries. */
	public void clear() {
		firstElements.clear();
		secondElements.clear();
	}

	/** Returns the first value at the index. */
	public S getFirst(int i) {
		return firstElements.get(i);
	}

	/** Returns the second value at the index. */
	public T getSecond(int i) {
		return secondElements.get(i);
	}

	/** Removes the entry at the index. */
	public void remove(int i) {
		firstElements.remove(i);
		secondElements.remove(i);
	}

	/** Returns a new list of all first values. */
	public List<S> extractFirstList() {
		return new ArrayList<>(firstElements);
	}

	/** Returns a new list of all second values. */
	public List<T> extractSecondList() {
		return new ArrayList<>(secondElements);
	}

	/** Returns an unmodifiable view of the first values. */
	public UnmodifiableList<S> getFirstList() {
		return new UnmodifiableList<>(firstElements);
	}

	/** Returns an unmodifiable view of the second values. */
	public UnmodifiableList<T> getSecondList() {
		return new UnmodifiableList<>(secondElements);
	}

	/** Returns a new list of the entries as pairs. */
	public List<Pair<S, T>> toList() {
		List<Pair<S, T>> result = new ArrayList<>(size());
		for (int i = 0; i < size(); i++) {
			result.add(new Pair<>(firstElements.get(i), secondElements.get(i)));
		}
		return result;
	}

	/** Returns a map from first to second values. Later entries win for equal first values. */
	public Map<S, T> toMap() {
		Map<S, T> result = new LinkedHashMap<>();
		for (int i = 0; i < size(); i++) {
			result.put(firstElements.get(i), secondElements.get(i));
		}
		return result;
	}

	/** Returns a stream of the entries as pairs. */
	public Stream<Pair<S, T>> stream() {
		return IntStream.range(0, size()).mapToObj(i -> new Pair<>(firstElements.get(i), secondElements.get(i)));
	}

	/** Calls the consumer with both values of each entry. */
	public void forEach(BiConsumer<? super S, ? super T> consumer) {
		for (int i = 0; i < size(); i++) {
			consumer.accept(firstElements.get(i), secondElements.get(i));
		}
	}

	/** Removes all entries for which the predicate holds. Returns whether any was removed. */
	public boolean removeIf(BiPredicate<? super S, ? super T> predicate) {
		boolean removed = false;
		for (int i = size() - 1; i >= 0; i--) {
			if (predicate.test(firstElements.get(i), secondElements.get(i))) {
				remove(i);
				removed = true;
			}
		}
		return removed;
	}

	/** Returns a new list with the first values mapped by the function. */
	public <R> PairList<R, T> mapFirst(Function<? super S, ? extends R> function) {
		PairList<R, T> result = new PairList<>(size());
		for (int i = 0; i < size(); i++) {
			result.add(function.apply(firstElements.get(i)), secondElements.get(i));
		}
		return result;
	}

	/** Returns a new list with the second values mapped by the function. */
	public <R> PairList<S, R> mapSecond(Function<? super T, ? extends R> function) {
		PairList<S, R> result = new PairList<>(size());
		for (int i = 0; i < size(); i++) {
			result.add(firstElements.get(i), function.apply(secondElements.get(i)));
		}
		return result;
	}

	/** Returns a new list with both values of each entry mapped by the two functions. */
	public <S2, T2> PairList<S2, T2> map(BiFunction<? super S, ? super T, ? extends S2> firstFunction,
			BiFunction<? super S, ? super T, ? extends T2> secondFunction) {
		PairList<S2, T2> result = new PairList<>(size());
		for (int i = 0; i < size(); i++) {
			S first = firstElements.get(i);
			T second = secondElements.get(i);
			result.add(firstFunction.apply(first, second), secondFunction.apply(first, second));
		}
		return result;
	}

	/**
	 * Returns a new list with the first values mapped by the first function and the second values
	 * by the second function. The functions may throw.
	 */
	public <S2, T2, E extends Exception> PairList<S2, T2> mapWithException(
			CollectionUtils.FunctionWithException<? super S, ? extends S2, ? extends E> firstFunction,
			CollectionUtils.FunctionWithException<? super T, ? extends T2, ? extends E> secondFunction) throws E {
		PairList<S2, T2> result = new PairList<>(size());
		for (int i = 0; i < size(); i++) {
			result.add(firstFunction.apply(firstElements.get(i)), secondFunction.apply(secondElements.get(i)));
		}
		return result;
	}

	/** Returns a new list of the entries for which the filter holds. */
	public PairList<S, T> filter(BiPredicate<? super S, ? super T> filter) {
		PairList<S, T> result = new PairList<>();
		for (int i = 0; i < size(); i++) {
			if (filter.test(firstElements.get(i), secondElements.get(i))) {
				result.add(firstElements.get(i), secondElements.get(i));
			}
		}
		return result;
	}

	/**
	 * Groups the second values by their first values and reduces each group with the collector.
	 * The map keeps the order in which the first values first occur.
	 */
	public <A, R> Map<S, R> groupedByFirst(Collector<? super T, A, R> collector) {
		Map<S, A> containers = new LinkedHashMap<>();
		for (int i = 0; i < size(); i++) {
			A container = containers.computeIfAbsent(firstElements.get(i), key -> collector.supplier().get());
			collector.accumulator().accept(container, secondElements.get(i));
		}
		Map<S, R> result = new LinkedHashMap<>();
		for (Map.Entry<S, A> entry : containers.entrySet()) {
			result.put(entry.getKey(), collector.finisher().apply(entry.getValue()));
		}
		return result;
	}

	/** Sorts the entries in place by the comparator on the pairs. */
	public void sort(Comparator<? super Pair<S, T>> comparator) {
		List<Pair<S, T>> pairs = toList();
		pairs.sort(comparator);
		clear();
		for (Pair<S, T> pair : pairs) {
			add(pair);
		}
	}

	/** {@inheritDoc} */
	@Override
	public Iterator<Pair<S, T>> iterator() {
		return new Iterator<>() {

			/** The index of the next entry. */
			private int index = 0;

			/** {@inheritDoc} */
			@Override
			public boolean hasNext() {
				return index < size();
			}

			/** {@inheritDoc} */
			@Override
			public Pair<S, T> next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				Pair<S, T> pair = new Pair<>(firstElements.get(index), secondElements.get(index));
				index++;
				return pair;
			}
		};
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof PairList)) {
			return false;
		}
		PairList<?, ?> other = (PairList<?, ?>) obj;
		return firstElements.equals(other.firstElements) && secondElements.equals(other.secondElements);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(firstElements, secondElements);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("[");
		for (int i = 0; i < size(); i++) {
			if (i > 0) {
				builder.append(",");
			}
			builder.append("(").append(firstElements.get(i)).append(",").append(secondElements.get(i)).append(")");
		}
		return builder.append("]").toString();
	}
}
