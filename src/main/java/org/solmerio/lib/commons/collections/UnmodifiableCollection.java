package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * A read-only view of a collection. All modifying methods throw
 * {@link UnsupportedOperationException}. The type name tells callers that the collection must not
 * be changed.
 *
 * @param <E>
 *            type of the elements
 */
public class UnmodifiableCollection<E> implements Collection<E>, Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** The wrapped collection, which is only read; equals and hashCode are those of its kind (list, set). */
	private final Collection<? extends E> collection;

	/** Constructor. */
	public UnmodifiableCollection(Collection<? extends E> collection) {
		if (collection == null) {
			throw new IllegalArgumentException("Underlying collection may not be null!");
		}
		this.collection = collection;
	}

	/** {@inheritDoc} */
	@Override
	public int size() {
		return collection.size();
	}

	/** {@inheritDoc} */
	@Override
	public boolean isEmpty() {
		return collection.isEmpty();
	}

	/** {@inheritDoc} */
	@Override
	public boolean contains(Object o) {
		return collection.contains(o);
	}

	/** {@inheritDoc} */
	@Override
	public Iterator<E> iterator() {
		return Collections.<E> unmodifiableCollection(collection).iterator();
	}

	/** {@inheritDoc} */
	@Override
	public Object[] toArray() {
		return collection.toArray();
	}

	/** {@inheritDoc} */
	@Override
	public <T> T[] toArray(T[] a) {
		return collection.toArray(a);
	}

	/** {@inheritDoc} */
	@Override
	public boolean containsAll(Collection<?> c) {
		return collection.containsAll(c);
	}

	/** Throws an {@link UnsupportedOperationException}. */
	@Override
	public boolean add(E e) {
		throw new UnsupportedOperationException();
	}

	/** Throws an {@link UnsupportedOperationException}. */
	@Override
	public boolean remove(Object o) {
		throw new UnsupportedOperationException();
	}

	/** Throws an {@link UnsupportedOperationException}. */
	@Override
	public boolean addAll(Collection<? extends E> c) {
		throw new UnsupportedOperationException();
	}

	/** Throws an {@link UnsupportedOperationException}. */
	@Override
	public boolean removeAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	/** Throws an {@link UnsupportedOperationException}. */
	@Override
	public boolean retainAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	/** Throws an {@link UnsupportedOperationException}. */
	@Override
	public void clear() {
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof UnmodifiableCollection) {
			return collection.equals(((UnmodifiableCollection<?>) obj).collection);
		}
		return collection.equals(obj);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return collection.hashCode();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return collection.toString();
	}
}
