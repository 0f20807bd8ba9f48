package com.melnevo.index.testimpact;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.PartitionAndTest;

/**
 * Collects changes of the mapping from methods to the tests that cover them (tests that newly cover a method and
 * tests that no longer cover it) and applies them to a loaded mapping.
 */
public class MethodToTestsMappingUpdater {

	/** The tests that newly cover each method. */
	private final Map<MethodId, Set<PartitionAndTest>> newlyCoveringTests = new HashMap<>();

	/** The tests that no longer cover each method. */
	private final Map<MethodId, Set<PartitionAndTest>> noLongerCoveringTests = new HashMap<>();

	/** The partitions of all changed tests. */
	private final Set<String> affectedPartitions = new HashSet<>();

	/** Records that the given test covers the given method. */
	public void markAsNewlyCoveredByTest(MethodId method, PartitionAndTest test) {
		newlyCoveringTests.computeIfAbsent(method, key -> new LinkedHashSet<>()).add(test);
		Set<PartitionAndTest> removedTests = noLongerCoveringTests.get(method);
		if (removedTests != null) {
			removedTests.remove(test);
		}
		affectedPartitions.add(test.getPartition());
	}

	/** Records that the given test no longer covers the given method. */
	public void markAsNoLongerCoveredByTest(MethodId method, PartitionAndTest test) {
		noLongerCoveringTests.computeIfAbsent(method, key -> new LinkedHashSet<>()).add(test);
		Set<PartitionAndTest> addedTests = newlyCoveringTests.get(method);
		if (addedTests != null) {
			addedTests.remove(test);
		}
		affectedPartitions.add(test.getPartition());
	}

	/** Returns the methods whose covering tests changed. */
	public Set<MethodId> getAffectedMethods() {
		Set<MethodId> methods = new HashSet<>(newlyCoveringTests.keySet());
		methods.addAll(noLongerCoveringTests.keySet());
		return methods;
	}

	/** Returns the partitions of the changed tests. */
	public Set<String> getAffectedPartitions() {
		return affectedPartitions;
	}

	/**
	 * Applies the recorded changes to the given mapping from methods to covering tests. Only methods contained in the
	 * mapping are changed.
	 */
	public void applyTo(Map<MethodId, PartitionedTestSet> methodToTests) {
		for (Map.Entry<MethodId, PartitionedTestSet> entry : methodToTests.entrySet()) {
			PartitionedTestSet tests = entry.getValue();
			for (PartitionAndTest test : noLongerCoveringTests.getOrDefault(entry.getKey(), Set.of())) {
				tests.remove(test);
			}
			for (PartitionAndTest test : newlyCoveringTests.getOrDefault(entry.getKey(), Set.of())) {
				tests.add(test);
			}
		}
	}
}
