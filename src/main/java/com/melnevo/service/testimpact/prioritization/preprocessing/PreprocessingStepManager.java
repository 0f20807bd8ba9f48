package com.melnevo.service.testimpact.prioritization.preprocessing;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the preprocessing steps available to a prioritization strategy, one per step class. Strategies look up the
 * steps they need by class.
 */
public class PreprocessingStepManager {

	/** The registered steps by their class. */
	private final Map<Class<? extends ITestPrioritizationPreprocessingStep>, ITestPrioritizationPreprocessingStep> steps = new LinkedHashMap<>();

	/** Registers the given step, replacing a step of the same class registered before. */
	public void registerStep(ITestPrioritizationPreprocessingStep step) {
		steps.put(step.getClass(), step);
	}

	/**
	 * Returns the registered step of the given class.
	 * 
	 * @throws IllegalStateException
	 *             if no such step is registered.
	 */
	public <T extends ITestPrioritizationPreprocessingStep> T getStep(Class<T> stepClass) {
		ITestPrioritizationPreprocessingStep step = steps.get(stepClass);
		if (step == null) {
			throw new IllegalStateException("No preprocessing step " + stepClass.getSimpleName() + " registered.");
		}
		return stepClass.cast(step);
	}
}
