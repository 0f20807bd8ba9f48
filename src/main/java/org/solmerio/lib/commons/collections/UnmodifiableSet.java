package org.solmerio.lib.commons.collections;

import java.util.Set;

/**
 * A read-only view of a set. All modifying methods throw {@link UnsupportedOperationException}.
 *
 * @param <E>
 *            type of the elements
 */
public class UnmodifiableSet<E> extends UnmodifiableCollection<E> implements Set<E> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** Constructor. */
	public UnmodifiableSet(Set<? extends E> set) {
		super(set);
	}
}
