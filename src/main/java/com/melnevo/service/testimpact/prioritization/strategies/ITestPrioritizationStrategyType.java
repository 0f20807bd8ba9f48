package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.service.testimpact.prioritization.ITestPrioritizationStrategy;

/** A kind of test prioritization strategy that can create strategy instances. */
public interface ITestPrioritizationStrategyType {

	/** Creates a new instance of the strategy. */
	ITestPrioritizationStrategy create() throws ReflectiveOperationException;
}
