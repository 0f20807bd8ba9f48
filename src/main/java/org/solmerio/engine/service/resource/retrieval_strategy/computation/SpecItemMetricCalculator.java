package org.solmerio.engine.service.resource.retrieval_strategy.computation;

import java.util.List;

import org.solmerio.engine.index.issue_reference.SpecItemCodeReference;

/**
 * Computes the test-related metrics of a set of spec items from their code references. A code reference counts as a
 * test reference if it lies in a test ({@link SpecItemCodeReference#getTestUniformPath()} is set).
 */
public class SpecItemMetricCalculator {

	/**
	 * Returns the number of test references over all given reference lists (one list per spec item; {@code null}
	 * lists stand for items without references).
	 */
	public static int computeSpecItemTestCountMetric(List<? extends List<SpecItemCodeReference>> codeReferences) {
		int count = 0;
		for (List<SpecItemCodeReference> references : codeReferences) {
			count += countTestReferences(references);
		}
		return count;
	}

	/**
	 * Returns the number of spec items that have at least one test reference. The reference lists are parallel to the
	 * spec item ids.
	 */
	public static int computeTestedItemsCount(List<String> specItemIds,
			List<? extends List<SpecItemCodeReference>> codeReferences) {
		int count = 0;
		for (int i = 0; i < specItemIds.size() && i < codeReferences.size(); i++) {
			if (countTestReferences(codeReferences.get(i)) > 0) {
				count++;
			}
		}
		return count;
	}

	/** Returns the ratio of tested spec items to all spec items, 0 if there are no spec items. */
	public static double computeSpecItemCoverageMetric(int testedItemsCount, int itemsCount) {
		if (itemsCount == 0) {
			return 0;
		}
		return (double) testedItemsCount / itemsCount;
	}

	/** Returns the number of test references in the given list, which may be {@code null}. */
	private static int countTestReferences(List<SpecItemCodeReference> references) {
		if (references == null) {
			return 0;
		}
		int count = 0;
		for (SpecItemCodeReference reference : references) {
			if (reference != null && reference.getTestUniformPath() != null) {
				count++;
			}
		}
		return count;
	}
}
