/*
 * Holds the preprocessing step manager that subclasses use to load extra test data; until the
 * setter is called the field is null, so it must be set before a strategy that uses it runs.
 */
package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.service.testimpact.prioritization.ITestPrioritizationStrategy;
import com.melnevo.service.testimpact.prioritization.preprocessing.PreprocessingStepManager;

/** Base class for test prioritization strategies. */
public abstract class TestPrioritizationStrategyBase implements ITestPrioritizationStrategy {
	protected PreprocessingStepManager preprocessingStepManager;

	@Override
	public void setPreprocessingStepManager(PreprocessingStepManager preprocessingStepManager) {
		this.preprocessingStepManager = preprocessingStepManager;
	}
}
