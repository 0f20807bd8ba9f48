package org.solmerio.lib.commons.predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

/** Utility methods for predicates. */
public class PredicateUtils {

	/** Returns a predicate that holds for everything. */
	public static <T> Predicate<T> alwaysTrue() {
		return element -> true;
	}

	/** Returns a new list of the elements of the collection for which the predicate holds. */
	public static <T> List<T> obtainContained(Collection<T> collection, Predicate<? super T> predicate) {
		List<T> result = new ArrayList<>();
		for (T element : collection) {
			if (predicate.test(element)) {
				result.add(element);
			}
		}
		return result;
	}
}
