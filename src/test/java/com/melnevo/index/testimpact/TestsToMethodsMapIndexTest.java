package com.melnevo.index.testimpact;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.SetMap;

/** Tests the index that maps tests to the methods they cover and back. */
class TestsToMethodsMapIndexTest {

	/** A method. */
	private static final MethodId M1 = new MethodId("src/A.java", 1);

	/** Another method. */
	private static final MethodId M2 = new MethodId("src/A.java", 2);

	/** A unit test. */
	private static final PartitionAndTest T1 = new PartitionAndTest("unit", "tests/T1");

	/** Another unit test. */
	private static final PartitionAndTest T2 = new PartitionAndTest("unit", "tests/T2");

	/** Stores the coverage of a test run and updates the mapping from methods to tests. */
	private static void appendRun(TestsToMethodsMapIndex index, long timestamp,
			SetMap<PartitionAndTest, MethodId> coverage) throws StorageException {
		MethodToTestsMappingUpdater updater = new MethodToTestsMappingUpdater();
		index.appendCoverageInfos(timestamp, coverage, updater);
		index.applyOperationsToMethodsToTestsMappings(updater);
	}

	/** Returns the tests covering the method in partition "unit". */
	private static Set<String> coveringTests(TestsToMethodsMapIndex index, MethodId method) throws StorageException {
		return index.getTestsCoveringMethods(List.of(method), List.of("unit")).get(method).getTestsFromPartition("unit");
	}

	/**
	 * Methods know their covering tests; a later run replaces a test's coverage so that methods it no longer covers
	 * drop it; deleted tests leave the mapping in both directions.
	 */
	@Test
	void mapsMethodsToCoveringTests() throws StorageException {
		TestsToMethodsMapIndex index = new TestsToMethodsMapIndex(new InMemoryStore());
		SetMap<PartitionAndTest, MethodId> first = new SetMap<>();
		first.addAll(T1, List.of(M1, M2));
		first.add(T2, M2);
		appendRun(index, 10, first);
		assertEquals(Set.of("tests/T1"), coveringTests(index, M1));
		assertEquals(Set.of("tests/T1", "tests/T2"), coveringTests(index, M2));

		SetMap<PartitionAndTest, MethodId> second = new SetMap<>();
		second.add(T1, M1);
		appendRun(index, 20, second);
		assertEquals(Set.of("tests/T2"), coveringTests(index, M2));
		assertEquals(List.of(Set.of(M1)), index.getMethodsCoveredBy(List.of(T1)));

		index.deleteTests(List.of(T2));
		assertEquals(Set.of(), coveringTests(index, M2));
		assertEquals(List.of(T1), index.getAllTests(Set.of("unit")));
	}
}
