package com.melnevo.service.testimpact.prioritization.hints;

/**
 * Represents features of a {@link com.melnevo.service.testimpact.prioritization.CoveredMethodInfo} relevant to
 * influencing the test prioritization. Use {@link MethodPrioritizationHint#create} to create an instance of this by
 * specifying a name and an influence value.
 */
public interface IMethodPrioritizationHint {

	/** Returns the influence value. */
	double getInfluence();
}
