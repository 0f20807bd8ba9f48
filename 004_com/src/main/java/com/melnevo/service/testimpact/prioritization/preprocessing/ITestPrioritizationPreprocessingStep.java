package com.melnevo.service.testimpact.prioritization.preprocessing;

import com.melnevo.service.testimpact.prioritization.TestForPrioritization;

import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * A preprocessing step that can be executed in the {@link PreprocessingStepManager}.
 */
public interface ITestPrioritizationPreprocessingStep {

	/** Executes a preprocessing step for the given <code>testSet</code>. */
	void execute(Set<TestForPrioritization> testSet) throws StorageException;
}
