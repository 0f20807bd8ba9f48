package com.melnevo.index.testimpact;

import com.melnevo.commons.lang.ToStringHelpers;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Updates to be applied to the {@link TestsToMethodsMapIndex}.
 */
class TestsToMethodsMapIndexUpdate {

	/**
	 * Mappings from the method's location in the source tree to the tests that cover it.
	 */
	final Map<MethodId, PartitionedTestSet> methodLocationToTests;

	/**
	 * Whether the method to tests mappings replace the stored ones instead of being appended to them.
	 */
	final boolean replace;

	/**
	 * Mappings from the test to the methods it covers.
	 */
	final Map<PartitionAndTest, MethodSet> testToMethodLocations;

	/**
	 * Constructor.
	 */
	public TestsToMethodsMapIndexUpdate(Map<MethodId, PartitionedTestSet> methodLocationToTests,
			boolean replace, Collection<MethodId> deletedMethodLocations,
			Map<PartitionAndTest, MethodSet> testToMethodLocations) {
		// The deleted locations are only used for this check and are not kept. An update may not
		// both write and delete the same method location, because the outcome would then depend on
		// the order in which the two are applied.
		Set<MethodId> overlappingMethodLocations =
				CollectionUtils.intersectionSet(methodLocationToTests.keySet(), deletedMethodLocations);
		CCSMAssert.isTrue(overlappingMethodLocations.isEmpty(), () -> "The updated method location to tests mapping" +
				" can't contain method location keys which are also deleted. Overlapping method location keys are: " +
				overlappingMethodLocations);
		this.methodLocationToTests = methodLocationToTests;
		this.replace = replace;
		this.testToMethodLocations = testToMethodLocations;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
