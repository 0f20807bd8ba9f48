package com.melnevo.index.dataflow.nullpointer;

import com.melnevo.index.dataflow.ILattice;

/** The lattice of the null pointer analysis, which joins the {@link ENullness} of a variable over paths. */
public class NullPointerLattice implements ILattice<NullPointerLattice.ENullness> {

	/** The single instance. */
	public static final NullPointerLattice INSTANCE = new NullPointerLattice();

	/** Whether a variable may be <code>null</code>. */
	public enum ENullness {

		/** The variable is <code>null</code> on all paths. */
		NULL,

		/** The variable is not <code>null</code> on any path. */
		NON_NULL,

		/** The variable is <code>null</code> on some paths and not on others. */
		SOMETIMES_NULL,

		/** Whether the variable is <code>null</code> is not known. */
		MAYBE_NULL
	}

	/** Constructor. */
	private NullPointerLattice() {
		// single instance
	}

	/**
	 * {@inheritDoc} Equal values stay; a value that is <code>null</code> on some path joined with a different one is
	 * {@link ENullness#SOMETIMES_NULL}; otherwise (not null joined with unknown) the result is unknown.
	 */
	@Override
	public ENullness join(ENullness first, ENullness second) {
		if (first == null) {
			return second;
		}
		if (second == null || first == second) {
			return first;
		}
		if (isNullOnSomePath(first) || isNullOnSomePath(second)) {
			return ENullness.SOMETIMES_NULL;
		}
		return ENullness.MAYBE_NULL;
	}

	/** Returns whether the value is known to be <code>null</code> on at least one path. */
	private static boolean isNullOnSomePath(ENullness nullness) {
		return nullness == ENullness.NULL || nullness == ENullness.SOMETIMES_NULL;
	}
}
