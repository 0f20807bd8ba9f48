/*
 * Splits the given tests into impacted ones (added or modified tests, or tests covering changes)
 * and all others, shuffles each group on its own, and returns the impacted group first.
 */
package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.service.testimpact.prioritization.ETestSelectionReason;
import com.melnevo.service.testimpact.prioritization.TestForPrioritization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Orders tests that have been changed or cover a local code change randomly before the remaining, unrelated tests, that
 * are also ordered randomly.
 */
public class RandomButImpactedFirstPrioritizationStrategy extends TestPrioritizationStrategyBase {
	@Override
	public List<TestForPrioritization> orderTests(Collection<TestForPrioritization> relevantTests,
												  List<MethodLocation> methodsToTest) {
		// Any other selection reason, including previously failed or skipped tests, counts as not
		// impacted and goes to the second group.
		Predicate<TestForPrioritization> isImpacted = test -> test.selectionReason == ETestSelectionReason.ADDED_OR_MODIFIED_TEST ||
				test.selectionReason == ETestSelectionReason.COVERS_CHANGES;

		List<TestForPrioritization> impactedTests =
				relevantTests.stream().filter(isImpacted).collect(Collectors.toList());
		Collections.shuffle(impactedTests);

		// Filtering with the negated predicate puts every test into exactly one of the two lists,
		// so the result has as many entries as the input.
		List<TestForPrioritization> nonImpactedTests =
				relevantTests.stream().filter(isImpacted.negate()).collect(Collectors.toList());
		Collections.shuffle(nonImpactedTests);

		List<TestForPrioritization> result = new ArrayList<>();
		result.addAll(impactedTests);
		// Appending the other tests after the impacted ones keeps every impacted test ahead of
		// every other test, whatever the shuffles produce.
		result.addAll(nonImpactedTests);
		return result;
	}
}
