package org.solmerio.lib.commons.collections;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

/**
 * A read-only view of a list. All modifying methods throw {@link UnsupportedOperationException}.
 *
 * @param <E>
 *            type of the elements
 */
public class UnmodifiableList<E> extends UnmodifiableCollection<E> implements List<E>, RandomAccess {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** The read-only view of the wrapped list. */
	private final List<E> list;

	/** Constructor. */
	public UnmodifiableList(List<? extends E> list) {
		super(list);
		this.list = Collections.unmodifiableList(list);
	}

	/** {@inheritDoc} */
	@Override
	public E get(int index) {
		return list.get(index);
	}

	/** {@inheritDoc} */
	@Override
	public int indexOf(Object o) {
		return list.indexOf(o);
	}

	/** {@inheritDoc} */
	@Override
	public int lastIndexOf(Object o) {
		return list.lastIndexOf(o);
	}

	/** {@inheritDoc} */
	@Override
	public ListIterator<E> listIterator() {
		return list.listIterator();
	}

	/** {@inheritDoc} */
	@Override
	public ListIterator<E> listIterator(int index) {
		return list.listIterator(index);
	}

	/** Returns a read-only view of the part of the list. */
	@Override
	public UnmodifiableList<E> subList(int fromIndex, int toIndex) {
		return new UnmodifiableList<>(list.subList(fromIndex, toIndex));
	}

	/** Throws an {@link UnsupportedOperationException}. */
	@Override
	public boolean addAll(int index, Collection<? extends E> c) {
		throw new UnsupportedOperationException();
	}

	/** Throws an {@link UnsupportedOperationException}. */
	@Override
	public E set(int index, E element) {
		throw new UnsupportedOperationException();
	}

	/** Throws an {@link UnsupportedOperationException}. */
	@Override
	public void add(int index, E element) {
		throw new UnsupportedOperationException();
	}

	/** Throws an {@link UnsupportedOperationException}. */
	@Override
	public E remove(int index) {
		throw new UnsupportedOperationException();
	}
}
