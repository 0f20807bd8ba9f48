package com.melnevo.service.testimpact.prioritization.preprocessing;

import com.melnevo.service.testimpact.TiaDataRetriever;

import org.solmerio.lib.commons.logging.ILogger;

/** Base class of the preprocessing steps that load test data through the {@link TiaDataRetriever}. */
public abstract class TestPrioritizationPreprocessingStepBase implements ITestPrioritizationPreprocessingStep {

	/** The retriever the data is loaded from. */
	protected final TiaDataRetriever dataRetriever;

	/** The logger of the request. */
	protected final ILogger logger;

	/** Constructor. */
	protected TestPrioritizationPreprocessingStepBase(TiaDataRetriever dataRetriever, ILogger logger) {
		this.dataRetriever = dataRetriever;
		this.logger = logger;
	}
}
