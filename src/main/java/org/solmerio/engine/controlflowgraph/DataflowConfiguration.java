package org.solmerio.engine.controlflowgraph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The configuration of the dataflow heuristics and their false-positive filters, as configured in
 * the project's dataflow analysis settings.
 */
public class DataflowConfiguration {

	/**
	 * Whether unused parameters are only reported for static and private methods (where no
	 * overriding method can use them).
	 */
	private final boolean reportUnusedStaticAndPrivateMethodParameters;

	/** Values whose assignment is never reported as a dead store, e.g. <code>0</code> or <code>null</code>. */
	private final List<String> trivialValues;

	/** Identifiers whose presence in a method filters all null pointer findings of that method. */
	private final List<String> identifierBasedFilters;

	/** Creates a configuration. */
	public DataflowConfiguration(boolean reportUnusedStaticAndPrivateMethodParameters,
			Collection<String> trivialValues, Collection<String> identifierBasedFilters) {
		this.reportUnusedStaticAndPrivateMethodParameters = reportUnusedStaticAndPrivateMethodParameters;
		this.trivialValues = Collections.unmodifiableList(new ArrayList<>(trivialValues));
		this.identifierBasedFilters = Collections.unmodifiableList(new ArrayList<>(identifierBasedFilters));
	}

	/** Returns whether unused parameters are only reported for static and private methods. */
	public boolean isReportUnusedStaticAndPrivateMethodParameters() {
		return reportUnusedStaticAndPrivateMethodParameters;
	}

	/** Returns the values whose assignment is never reported as a dead store. */
	public List<String> getTrivialValues() {
		return trivialValues;
	}

	/** Returns the identifiers whose presence in a method filters its null pointer findings. */
	public List<String> getIdentifierBasedFilters() {
		return identifierBasedFilters;
	}
}
