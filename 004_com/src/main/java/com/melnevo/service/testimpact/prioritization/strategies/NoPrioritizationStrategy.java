package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.service.testimpact.prioritization.TestForPrioritization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Performs no reordering of tests. That is, tests are returned in the order in which they are given.
 */
public class NoPrioritizationStrategy extends TestPrioritizationStrategyBase {
	@Override
	public List<TestForPrioritization> orderTests(Collection<TestForPrioritization> testDetails,
												  List<MethodLocation> methodsToTest) {
		// Keeps the iteration order of the given collection. For an unordered set that order is
		// whatever the set yields.
		return new ArrayList<>(testDetails);
	}
}
