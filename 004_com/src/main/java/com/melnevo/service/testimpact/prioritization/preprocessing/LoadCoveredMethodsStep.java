/*
 * Fills in the covered method keys of every test in a set from the data retriever, so later
 * prioritization steps can read coverage instead of failing the uninitialized-coverage check in
 * TestForPrioritization.
 */
package com.melnevo.service.testimpact.prioritization.preprocessing;

import com.melnevo.service.testimpact.TiaDataRetriever;
import com.melnevo.service.testimpact.prioritization.TestForPrioritization;

import java.util.Collection;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * A {@link ITestPrioritizationPreprocessingStep} that loads all covered methods for all tests of a given test set.
 */
public class LoadCoveredMethodsStep extends TestPrioritizationPreprocessingStepBase {

	/** Constructor. */
	public LoadCoveredMethodsStep(TiaDataRetriever dataRetriever, ILogger logger) {
		super(dataRetriever, logger);
	}

	@Override
	public void execute(Set<TestForPrioritization> testSet) throws StorageException {
		Collection<Set<String>> coveredMethodsPerTestCase = dataRetriever.getCoveredMethodsPerTest(testSet);
		// The retriever's per-test results are walked alongside the set, so they must follow the
		// set's iteration order; setCoveredMethods also resets each test's current additionally
		// covered methods to its full coverage.
		CollectionUtils.forEach(testSet, coveredMethodsPerTestCase, TestForPrioritization::setCoveredMethods);
	}

}
