package org.solmerio.engine.index.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Tests the index of the latest test executions per partition. */
class TestExecutionIndexTest {

	/** The test A. */
	private static final UniformPath A = UniformPath.of(UniformPath.EType.TEST, List.of("suite", "A"));

	/** The test B. */
	private static final UniformPath B = UniformPath.of(UniformPath.EType.TEST, List.of("suite", "B"));

	/** Adds an execution of the test with the given result in the partition at the timestamp. */
	private static void add(PairList<UniformPath, TestExecutionWithPartition> tests, UniformPath test,
			String partition, ETestExecutionResult result, long timestamp) {
		TestExecution execution = TestExecution.Builder.fromPathAndName("suite", "test").setResult(result).build();
		tests.add(test, new TestExecutionWithPartition(execution, partition, timestamp, 0));
	}

	/**
	 * Executions are kept per partition; a test is found in all its partitions, by result, and with its last
	 * execution time; removing it from all partitions removes it everywhere.
	 */
	@Test
	void keepsExecutionsPerPartition() throws StorageException {
		TestExecutionIndex index = new TestExecutionIndex(new InMemoryStore());
		PairList<UniformPath, TestExecutionWithPartition> tests = new PairList<>();
		add(tests, A, "unit", ETestExecutionResult.PASSED, 10);
		add(tests, A, "system", ETestExecutionResult.FAILURE, 20);
		add(tests, B, "unit", ETestExecutionResult.FAILURE, 30);
		index.setTestsForUniformPaths(tests);

		assertEquals(10, index.getLastTestedTimestampForPath("unit", A));
		assertEquals(0, index.getLastTestedTimestampForPath("system", B));
		assertEquals(List.of("system", "unit"), index.getPartitionsForTest(A));
		assertEquals(Set.of(20L, 30L), Set.copyOf(CollectionUtils.map(index.getTestsWithResult(Set.of("unit", "system"),
				EnumSet.of(ETestExecutionResult.FAILURE)), TestExecutionWithPartition::getTimestamp)));

		index.removeTestsFromAllPartitions(List.of(A.toString()));
		assertEquals(List.of(), index.getPartitionsForTest(A));
		assertNull(index.getTest("unit", A));
		assertEquals("unit", index.getPartitionForTest(B.toString()));
	}
}
