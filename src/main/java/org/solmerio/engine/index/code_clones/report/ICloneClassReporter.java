package org.solmerio.engine.index.code_clones.report;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.code_clones.core.CloneClass;

/** Receives the clone classes found by a clone detection. */
public interface ICloneClassReporter {

	/** Returns whether a clone class of the given length and number of clones is to be reported. */
	boolean shouldReport(int normalizedLength, int numberOfClones);

	/** Reports a clone class. */
	void report(CloneClass cloneClass) throws SolmeRioException;
}
