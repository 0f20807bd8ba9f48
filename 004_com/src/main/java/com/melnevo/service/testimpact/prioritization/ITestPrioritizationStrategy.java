package com.melnevo.service.testimpact.prioritization;

import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.service.testimpact.prioritization.preprocessing.PreprocessingStepManager;

import java.util.Collection;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Orders {@link TestForPrioritization}s depending on various criteria.
 */
public interface ITestPrioritizationStrategy {

	/**
	 * Orders the <code>tests</code> by applying certain criteria.
	 */
	List<TestForPrioritization> orderTests(Collection<TestForPrioritization> tests, List<MethodLocation> changedMethods)
			throws StorageException;

	/**
	 * Sets the given {@link PreprocessingStepManager}. If no {@link PreprocessingStepManager} is explicitly set, the
	 * strategy must decide a sensible one itself.
	 */
	void setPreprocessingStepManager(PreprocessingStepManager stepManager);

}
