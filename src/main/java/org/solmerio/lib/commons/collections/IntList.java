package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.Arrays;

/** A growing list of ints, stored without boxing. */
public class IntList implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** The values; only the first {@link #size} are used. */
	private int[] values = new int[16];

	/** The number of values. */
	private int size = 0;

	/** Adds a value at the end. */
	public void add(int value) {
		if (size == values.length) {
			values = Arrays.copyOf(values, size * 2);
		}
		values[size++] = value;
	}

	/** Returns the value at the index. */
	public int get(int index) {
		if (index < 0 || index >= size) {
			throw new IndexOutOfBoundsException("Index " + index + " for size " + size);
		}
		return values[index];
	}

	/** Returns the number of values. */
	public int size() {
		return size;
	}

	/** Returns whether there are no values. */
	public boolean isEmpty() {
		return size == 0;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof IntList)) {
			return false;
		}
		IntList other = (IntList) obj;
		return Arrays.equals(values, 0, size, other.values, 0, other.size);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		int hash = 1;
		for (int i = 0; i < size; i++) {
			hash = 31 * hash + values[i];
		}
		return hash;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return Arrays.toString(Arrays.copyOf(values, size));
	}
}
