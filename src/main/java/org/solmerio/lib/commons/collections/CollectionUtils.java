package org.solmerio.lib.commons.collections;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;

/** Utility methods for collections, lists, sets, maps and arrays. */
public class CollectionUtils {

	/** The shared empty list. */
	private static final UnmodifiableList<?> EMPTY_LIST = new UnmodifiableList<>(Collections.emptyList());

	/** The shared empty set. */
	private static final UnmodifiableSet<?> EMPTY_SET = new UnmodifiableSet<>(Collections.emptySet());

	/** The shared empty map. */
	private static final UnmodifiableMap<?, ?> EMPTY_MAP = new UnmodifiableMap<>(Collections.emptyMap());

	/**
	 * A function that may throw a checked exception.
	 *
	 * @param <T>
	 *            type of the argument
	 * @param <R>
	 *            type of the result
	 * @param <E>
	 *            type of the exception
	 */
	@FunctionalInterface
	public interface FunctionWithException<T, R, E extends Exception> {

		/** Applies the function. */
		R apply(T t) throws E;
	}

	/**
	 * A function of two arguments that may throw a checked exception.
	 *
	 * @param <T>
	 *            type of the first argument
	 * @param <U>
	 *            type of the second argument
	 * @param <R>
	 *            type of the result
	 * @param <E>
	 *            type of the exception
	 */
	@FunctionalInterface
	public interface BiFunctionWithException<T, U, R, E extends Exception> {

		/** Applies the function. */
		R apply(T t, U u) throws E;
	}

	/**
	 * A consumer that may throw a checked exception.
	 *
	 * @param <T>
	 *            type of the argument
	 * @param <E>
	 *            type of the exception
	 */
	@FunctionalInterface
	public interface ConsumerWithException<T, E extends Exception> {

		/** Consumes the value. */
		void accept(T t) throws E;
	}

	/**
	 * A consumer of two arguments that may throw a checked exception.
	 *
	 * @param <T>
	 *            type of the first argument
	 * @param <U>
	 *            type of the second argument
	 * @param <E>
	 *            type of the exception
	 */
	@FunctionalInterface
	public interface BiConsumerWithException<T, U, E extends Exception> {

		/** Consumes the values. */
		void accept(T t, U u) throws E;
	}

	/**
	 * A consumer of two arguments that may throw two kinds of checked exceptions.
	 *
	 * @param <T>
	 *            type of the first argument
	 * @param <U>
	 *            type of the second argument
	 * @param <E1>
	 *            type of the first exception
	 * @param <E2>
	 *            type of the second exception
	 */
	@FunctionalInterface
	public interface BiConsumerWithTwoExceptions<T, U, E1 extends Exception, E2 extends Exception> {

		/** Consumes the values. */
		void accept(T t, U u) throws E1, E2;
	}

	/**
	 * A supplier that may throw a checked exception.
	 *
	 * @param <T>
	 *            type of the result
	 * @param <E>
	 *            type of the exception
	 */
	@FunctionalInterface
	public interface SupplierWithException<T, E extends Exception> {

		/** Returns the value. */
		T get() throws E;
	}

	/** Returns the shared unmodifiable empty list. */
	@SuppressWarnings("unchecked")
	public static <T> UnmodifiableList<T> emptyList() {
		return (UnmodifiableList<T>) EMPTY_LIST;
	}

	/** Returns the shared unmodifiable empty set. */
	@SuppressWarnings("unchecked")
	public static <T> UnmodifiableSet<T> emptySet() {
		return (UnmodifiableSet<T>) EMPTY_SET;
	}

	/** Returns the shared unmodifiable empty map. */
	@SuppressWarnings("unchecked")
	public static <K, V> UnmodifiableMap<K, V> emptyMap() {
		return (UnmodifiableMap<K, V>) EMPTY_MAP;
	}

	/** Returns the list, or an empty list if it is null. */
	public static <T> List<T> emptyIfNull(List<T> list) {
		if (list == null) {
			return emptyList();
		}
		return list;
	}

	/** Returns whether the collection is null or empty. */
	public static boolean isNullOrEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	/** Returns whether the map is null or empty. */
	public static boolean isNullOrEmpty(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}

	/** Returns a read-only view of the collection. */
	public static <T> UnmodifiableCollection<T> asUnmodifiable(Collection<? extends T> collection) {
		return new UnmodifiableCollection<>(collection);
	}

	/** Returns a read-only view of the list. */
	public static <T> UnmodifiableList<T> asUnmodifiable(List<? extends T> list) {
		return new UnmodifiableList<>(list);
	}

	/** Returns a read-only view of the set. */
	public static <T> UnmodifiableSet<T> asUnmodifiable(Set<? extends T> set) {
		return new UnmodifiableSet<>(set);
	}

	/** Returns a read-only view of the map. */
	public static <K, V> UnmodifiableMap<K, V> asUnmodifiable(Map<? extends K, ? extends V> map) {
		return new UnmodifiableMap<>(map);
	}

	/** Creates a hash set holding the given elements. */
	@SafeVarargs
	public static <T> HashSet<T> asHashSet(T... elements) {
		return new HashSet<>(Arrays.asList(elements));
	}

	/** Creates a read-only hash set holding the given elements. */
	@SafeVarargs
	public static <T> UnmodifiableSet<T> asUnmodifiableHashSet(T... elements) {
		return new UnmodifiableSet<>(asHashSet(elements));
	}

	/**
	 * Sorts the list in place by the natural order of its elements and returns it. A list that
	 * can not be changed is copied and the sorted copy is returned.
	 */
	public static <T extends Comparable<? super T>> List<T> sort(List<T> list) {
		return sort(list, Comparator.naturalOrder());
	}

	/** Returns a new list holding the elements of the collection in their natural order. */
	public static <T extends Comparable<? super T>> List<T> sort(Collection<T> collection) {
		List<T> result = new ArrayList<>(collection);
		Collections.sort(result);
		return result;
	}

	/**
	 * Sorts the list in place by the comparator and returns it. A list that can not be changed is
	 * copied and the sorted copy is returned.
	 */
	public static <T> List<T> sort(List<T> list, Comparator<? super T> comparator) {
		if (list instanceof UnmodifiableCollection) {
			return sort((Collection<T>) list, comparator);
		}
		try {
			list.sort(comparator);
			return list;
		} catch (UnsupportedOperationException e) {
			return sort((Collection<T>) list, comparator);
		}
	}

	/** Returns a new list holding the elements of the collection ordered by the comparator. */
	public static <T> List<T> sort(Collection<T> collection, Comparator<? super T> comparator) {
		List<T> result = new ArrayList<>(collection);
		result.sort(comparator);
		return result;
	}

	/** Sorts the pair list in place by its first values. */
	public static <S extends Comparable<? super S>, T> void sortByFirst(PairList<S, T> list) {
		list.sort(Comparator.comparing(Pair::getFirst));
	}

	/** Returns a new list with the elements of the list in reverse order. */
	public static <T> List<T> reverse(List<T> list) {
		List<T> result = new ArrayList<>(list);
		Collections.reverse(result);
		return result;
	}

	/** Removes all elements beyond the given size from the end of the list. */
	public static <T> void truncateEnd(List<T> list, int size) {
		if (list.size() > size) {
			list.subList(Math.max(0, size), list.size()).clear();
		}
	}

	/** Returns the part of the list from the index to its end. */
	public static <T> List<T> subListFrom(List<T> list, int fromIndex) {
		return list.subList(fromIndex, list.size());
	}

	/** Returns the last element of the list. */
	public static <T> T getLast(List<T> list) {
		return list.get(list.size() - 1);
	}

	/** Returns any element of the collection, or null if it is empty. */
	public static <T> T getAny(Collection<T> collection) {
		Iterator<T> iterator = collection.iterator();
		if (!iterator.hasNext()) {
			return null;
		}
		return iterator.next();
	}

	/** Returns a new list holding the mapped elements of the collection. */
	public static <T, R> List<R> map(Collection<T> collection, Function<? super T, ? extends R> mapper) {
		List<R> result = new ArrayList<>(collection.size());
		for (T element : collection) {
			result.add(mapper.apply(element));
		}
		return result;
	}

	/** Returns a new list of the given size whose i-th element the factory creates for i. */
	public static <T> List<T> repeat(IntFunction<? extends T> factory, int count) {
		List<T> result = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			result.add(factory.apply(i));
		}
		return result;
	}

	/** Returns a new list holding the mapped elements of the array. */
	public static <T, R> List<R> map(T[] array, Function<? super T, ? extends R> mapper) {
		return map(Arrays.asList(array), mapper);
	}

	/** Returns a new list holding the mapped elements of the collection, without duplicates. */
	public static <T, R> List<R> mapDistinct(Collection<T> collection, Function<? super T, ? extends R> mapper) {
		return new ArrayList<>(new LinkedHashSet<>(map(collection, mapper)));
	}

	/** Returns a new set holding the mapped elements of the collection. */
	public static <T, R> Set<R> mapToSet(Collection<T> collection, Function<? super T, ? extends R> mapper) {
		Set<R> result = new HashSet<>();
		for (T element : collection) {
			result.add(mapper.apply(element));
		}
		return result;
	}

	/** Returns a new list holding the mapped elements of the collection. The mapper may throw. */
	public static <T, R, E extends Exception> List<R> mapWithException(Collection<T> collection,
			FunctionWithException<? super T, ? extends R, ? extends E> mapper) throws E {
		List<R> result = new ArrayList<>(collection.size());
		for (T element : collection) {
			result.add(mapper.apply(element));
		}
		return result;
	}

	/** Returns a new list of the elements of the collection for which the filter holds. */
	public static <T> List<T> filter(Collection<T> collection, Predicate<? super T> filter) {
		List<T> result = new ArrayList<>();
		for (T element : collection) {
			if (filter.test(element)) {
				result.add(element);
			}
		}
		return result;
	}

	/** Returns a new set of the elements of the collection for which the filter holds. */
	public static <T> Set<T> filterToSet(Collection<T> collection, Predicate<? super T> filter) {
		Set<T> result = new HashSet<>();
		for (T element : collection) {
			if (filter.test(element)) {
				result.add(element);
			}
		}
		return result;
	}

	/** Returns a new list of the mapped elements of the collection for which the filter holds. */
	public static <T, R> List<R> filterAndMap(Collection<T> collection, Predicate<? super T> filter,
			Function<? super T, ? extends R> mapper) {
		List<R> result = new ArrayList<>();
		for (T element : collection) {
			if (filter.test(element)) {
				result.add(mapper.apply(element));
			}
		}
		return result;
	}

	/** Returns a new list of the non-null elements of the collection. */
	public static <T> List<T> filterNullEntries(Collection<T> collection) {
		return filter(collection, element -> element != null);
	}

	/** Returns whether the predicate holds for any element of the collection. */
	public static <T> boolean anyMatch(Collection<T> collection, Predicate<? super T> predicate) {
		for (T element : collection) {
			if (predicate.test(element)) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether the predicate holds for all elements of the collection. */
	public static <T> boolean allMatch(Collection<T> collection, Predicate<? super T> predicate) {
		for (T element : collection) {
			if (!predicate.test(element)) {
				return false;
			}
		}
		return true;
	}

	/** Returns the index of the first element for which the predicate holds, or -1. */
	public static <T> int indexOfFirstMatch(List<T> list, Predicate<? super T> predicate) {
		for (int i = 0; i < list.size(); i++) {
			if (predicate.test(list.get(i))) {
				return i;
			}
		}
		return -1;
	}

	/** Returns the indices of the null elements of the list. */
	public static <T> List<Integer> getNullIndices(List<T> list) {
		List<Integer> result = new ArrayList<>();
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) == null) {
				result.add(i);
			}
		}
		return result;
	}

	/** Returns the elements of the list at the given indices, in the order of the indices. */
	public static <T> List<T> getIndices(List<T> list, List<Integer> indices) {
		List<T> result = new ArrayList<>(indices.size());
		for (int index : indices) {
			result.add(list.get(index));
		}
		return result;
	}

	/** Returns a new list of the elements of the list whose index is not in the given set. */
	public static <T> List<T> returnListWithoutGivenIndices(List<T> list, Set<Integer> indices) {
		List<T> result = new ArrayList<>(list.size());
		for (int i = 0; i < list.size(); i++) {
			if (!indices.contains(i)) {
				result.add(list.get(i));
			}
		}
		return result;
	}

	/**
	 * Calls the consumer for each pair of elements at the same position of both collections, which
	 * must have the same size.
	 */
	public static <S, T> void forEach(Collection<S> first, Collection<T> second,
			BiConsumer<? super S, ? super T> consumer) {
		checkSameSize(first, second);
		Iterator<T> secondIterator = second.iterator();
		for (S element : first) {
			consumer.accept(element, secondIterator.next());
		}
	}

	/**
	 * Calls the consumer for each pair of elements at the same position of both collections, which
	 * must have the same size. The consumer may throw.
	 */
	public static <S, T, E extends Exception> void forEachWithException(Collection<S> first, Collection<T> second,
			BiConsumerWithException<? super S, ? super T, ? extends E> consumer) throws E {
		checkSameSize(first, second);
		Iterator<T> secondIterator = second.iterator();
		for (S element : first) {
			consumer.accept(element, secondIterator.next());
		}
	}

	/**
	 * Returns a new list of the results of the function applied to the elements at the same
	 * position of both lists, which must have the same size.
	 */
	public static <S, T, R> List<R> combine(List<S> first, List<T> second,
			BiFunction<? super S, ? super T, ? extends R> function) {
		checkSameSize(first, second);
		List<R> result = new ArrayList<>(first.size());
		for (int i = 0; i < first.size(); i++) {
			result.add(function.apply(first.get(i), second.get(i)));
		}
		return result;
	}

	/** Throws an {@link IllegalArgumentException} if both collections differ in size. */
	private static void checkSameSize(Collection<?> first, Collection<?> second) {
		if (first.size() != second.size()) {
			throw new IllegalArgumentException(
					"Collections must have the same size, but had " + first.size() + " and " + second.size());
		}
	}

	/** Returns a new set holding the elements of all collections. */
	@SafeVarargs
	public static <T> HashSet<T> unionSet(Collection<? extends T>... collections) {
		HashSet<T> result = new HashSet<>();
		for (Collection<? extends T> collection : collections) {
			result.addAll(collection);
		}
		return result;
	}

	/** Returns a new list holding the elements of all collections, in order. */
	@SafeVarargs
	public static <T> List<T> unionList(Collection<? extends T>... collections) {
		List<T> result = new ArrayList<>();
		for (Collection<? extends T> collection : collections) {
			result.addAll(collection);
		}
		return result;
	}

	/** Returns a new set holding the elements of the first collection that all others hold too. */
	@SafeVarargs
	public static <T> HashSet<T> intersectionSet(Collection<T> first, Collection<?>... others) {
		HashSet<T> result = new HashSet<>(first);
		for (Collection<?> other : others) {
			result.retainAll(other);
		}
		return result;
	}

	/** Returns a new set holding the elements of the first collection that no other holds. */
	@SafeVarargs
	public static <T> HashSet<T> differenceSet(Collection<T> first, Collection<?>... others) {
		HashSet<T> result = new HashSet<>(first);
		for (Collection<?> other : others) {
			result.removeAll(other);
		}
		return result;
	}

	/** Returns a new set holding the elements of the first collection that the second does not. */
	public static <T> Set<T> subtract(Collection<T> first, Collection<?> second) {
		return differenceSet(first, second);
	}

	/** Returns a new array of the given element type holding the elements of the collection. */
	@SuppressWarnings("unchecked")
	public static <T> T[] toArray(Collection<? extends T> collection, Class<T> type) {
		T[] result = (T[]) Array.newInstance(type, collection.size());
		return collection.toArray(result);
	}

	/** Returns a new array holding the elements of both arrays, first those of the first. */
	public static <T> T[] concatenateArrays(T[] first, T[] second) {
		T[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	/**
	 * Sorts the elements topologically: each element comes after all elements that the
	 * predecessor function returns for it (elements outside the collection are ignored). Returns
	 * the sorted elements first, and second the elements that could not be sorted because they lie
	 * on or depend on a cycle.
	 */
	public static <T> Pair<List<T>, List<T>> topSort(Collection<T> elements,
			Function<T, Collection<T>> predecessors) {
		Set<T> all = new LinkedHashSet<>(elements);
		Map<T, Integer> openPredecessorCount = new HashMap<>();
		Map<T, List<T>> successors = new HashMap<>();
		for (T element : all) {
			int count = 0;
			Collection<T> elementPredecessors = predecessors.apply(element);
			if (elementPredecessors != null) {
				for (T predecessor : new LinkedHashSet<>(elementPredecessors)) {
					if (all.contains(predecessor)) {
						count++;
						successors.computeIfAbsent(predecessor, key -> new ArrayList<>()).add(element);
					}
				}
			}
			openPredecessorCount.put(element, count);
		}

		List<T> sorted = new ArrayList<>();
		for (T element : all) {
			if (openPredecessorCount.get(element) == 0) {
				sorted.add(element);
			}
		}
		for (int i = 0; i < sorted.size(); i++) {
			for (T successor : successors.getOrDefault(sorted.get(i), Collections.emptyList())) {
				int remaining = openPredecessorCount.merge(successor, -1, Integer::sum);
				if (remaining == 0) {
					sorted.add(successor);
				}
			}
		}

		Set<T> sortedSet = new HashSet<>(sorted);
		List<T> unsorted = filter(all, element -> !sortedSet.contains(element));
		return new Pair<>(sorted, unsorted);
	}
}
