package org.solmerio.engine.index.code_clones.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A set of clones of the same code. */
public class CloneClass {

	/** The length of the cloned code in normalized units (lines of code). */
	private final int normalizedLength;

	/** The clones. */
	private final List<Clone> clones;

	/** Constructor. */
	public CloneClass(int normalizedLength, List<Clone> clones) {
		this.normalizedLength = normalizedLength;
		this.clones = new ArrayList<>(clones);
	}

	/** Returns the length of the cloned code in normalized units (lines of code). */
	public int getNormalizedLength() {
		return normalizedLength;
	}

	/** Returns the clones. */
	public List<Clone> getClones() {
		return Collections.unmodifiableList(clones);
	}
}
