/*
 * Looks up recorded execution durations for a set of tests and stores them on each test. Tests are
 * grouped by partition so that each partition needs one retriever call. Tests without a recorded
 * execution keep an unset duration, so getDurationInMs later returns its fallback value for them.
 */
package com.melnevo.service.testimpact.prioritization.preprocessing;

import com.melnevo.service.testimpact.TiaDataRetriever;
import com.melnevo.service.testimpact.prioritization.TestForPrioritization;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * A {@link ITestPrioritizationPreprocessingStep} that loads all test execution times for all tests in the supplied
 * {@link TestForPrioritization}s and stores them in these objects.
 */
public class LoadTestDurationStep extends TestPrioritizationPreprocessingStepBase {

	/** Constructor. */
	public LoadTestDurationStep(TiaDataRetriever dataRetriever, ILogger logger) {
		super(dataRetriever, logger);
	}

	@Override
	public void execute(Set<TestForPrioritization> testSet) throws StorageException {
		Map<String, List<TestForPrioritization>> testsByPartition = testSet.stream()
				.collect(Collectors.groupingBy(test -> test.partition));
		for (String partition : testsByPartition.keySet()) {
			List<TestForPrioritization> testsOfPartition = testsByPartition.get(partition);
			List<UniformPath> testUniformPaths = CollectionUtils.map(testsOfPartition, TestForPrioritization::toUniformPath);
			// The returned executions are paired with testsOfPartition by position, which is why
			// the paths are mapped from that same list in the same order.
			List<TestExecutionWithPartition> testExecutionValues = dataRetriever.getTestExecutions(partition,
					testUniformPaths);
			CollectionUtils.forEach(testsOfPartition, testExecutionValues, (testDetails, testExecutionWithPartition) -> {
				// Null entries are skipped, which leaves durationInMs null, so isDurationSet stays
				// false for that test.
				if (testExecutionWithPartition != null) {
					testDetails.setDurationInMs((long) testExecutionWithPartition.getTestExecution().getDurationMillis());
				}
			});
		}
	}

}
