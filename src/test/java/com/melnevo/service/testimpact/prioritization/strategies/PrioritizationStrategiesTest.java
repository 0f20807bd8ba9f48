package com.melnevo.service.testimpact.prioritization.strategies;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.service.testimpact.prioritization.ETestSelectionReason;
import com.melnevo.service.testimpact.prioritization.TestForPrioritization;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.store.StorageException;

/** Tests the prioritization strategies that need no coverage data. */
class PrioritizationStrategiesTest {

	/** Creates a test with the given path and selection reason in partition "unit". */
	private static TestForPrioritization test(String path, ETestSelectionReason reason) {
		return new TestForPrioritization(path, reason, "unit");
	}

	/**
	 * Without prioritization the order stays; a fully random order keeps every test once; impacted (changed or
	 * covering changes) tests come before failed, skipped and unrelated ones.
	 */
	@Test
	void ordersTestsOfEachStrategy() throws StorageException {
		List<TestForPrioritization> tests = new ArrayList<>();
		for (int i = 0; i < 10; i++) {
			tests.add(test("other" + i, ETestSelectionReason.COVERS_OTHER));
		}
		tests.add(test("failed", ETestSelectionReason.PREVIOUSLY_FAILED));
		tests.add(test("skipped", ETestSelectionReason.PREVIOUSLY_SKIPPED));
		tests.add(test("changed", ETestSelectionReason.ADDED_OR_MODIFIED_TEST));
		tests.add(test("impacted", ETestSelectionReason.COVERS_CHANGES));
		List<TestForPrioritization> input = List.copyOf(tests);

		assertEquals(input, new NoPrioritizationStrategy().orderTests(tests, List.of()));

		List<TestForPrioritization> random = new FullyRandomPrioritizationStrategy().orderTests(tests, List.of());
		assertEquals(input.size(), random.size());
		assertEquals(Set.copyOf(input), Set.copyOf(random));

		List<TestForPrioritization> impactedFirst = new RandomButImpactedFirstPrioritizationStrategy()
				.orderTests(tests, List.of());
		assertEquals(input.size(), impactedFirst.size());
		assertEquals(Set.of("changed", "impacted"),
				Set.of(impactedFirst.get(0).uniformPath, impactedFirst.get(1).uniformPath));
		assertEquals(Set.copyOf(input), Set.copyOf(impactedFirst));
		assertEquals(input, tests);
	}
}
