package org.solmerio.engine.service.shared.data.external_analysis;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BinaryOperator;

/** All results that external analyses stored for one element, in the order in which they were added. */
public class ExternalAnalysisResults implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The results. */
	private final List<ExternalAnalysisResult<?>> results = new ArrayList<>();

	/** Adds a result. */
	public void addResult(ExternalAnalysisResult<?> result) {
		results.add(result);
	}

	/** Returns the results of the given type, in the order in which they were added. */
	public <R extends ExternalAnalysisResult<?>> List<R> getResultsOfType(Class<R> type) {
		return results.stream().filter(type::isInstance).map(type::cast).toList();
	}

	/** Returns whether there are no results. */
	public boolean isEmpty() {
		return results.isEmpty();
	}

	/**
	 * Replaces all results of the given type by a single one, merged pairwise with the given merger, at the position of
	 * the first of them. Does nothing if there are less than two results of the type.
	 */
	public <R extends ExternalAnalysisResult<?>> void mergeResultsOfType(Class<R> type, BinaryOperator<R> merger) {
		int firstIndex = -1;
		R merged = null;
		List<ExternalAnalysisResult<?>> others = new ArrayList<>();
		for (ExternalAnalysisResult<?> result : results) {
			if (!type.isInstance(result)) {
				others.add(result);
			} else if (merged == null) {
				firstIndex = others.size();
				merged = type.cast(result);
			} else {
				merged = merger.apply(merged, type.cast(result));
			}
		}
		if (merged == null) {
			return;
		}
		others.add(firstIndex, merged);
		results.clear();
		results.addAll(others);
	}
}
