/*
 * Returns the given tests as a new list in random order and ignores the methods to test; only the
 * copy is shuffled, so the caller's collection keeps its order.
 */
package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.service.testimpact.prioritization.TestForPrioritization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Orders tests randomly.
 */
public class FullyRandomPrioritizationStrategy extends TestPrioritizationStrategyBase {
	@Override
	public List<TestForPrioritization> orderTests(Collection<TestForPrioritization> relevantTests,
												  List<MethodLocation> methodsToTest) {
		List<TestForPrioritization> result = new ArrayList<>(relevantTests);
		// Collections.shuffle uses its own default random source, so repeated calls on the same
		// input can give different orders.
		Collections.shuffle(result);
		return result;
	}
}
