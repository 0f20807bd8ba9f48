package com.melnevo.index.dataflow;

/**
 * The lattice of the values of a dataflow analysis: how the values that reach a node on different paths are joined.
 *
 * @param <V>
 *            the type of the values
 */
public interface ILattice<V> {

	/**
	 * Returns the join (least upper bound) of the two values. A <code>null</code> value stands for "no value yet" and
	 * yields the other value.
	 */
	V join(V first, V second);
}
