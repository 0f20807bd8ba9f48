package org.solmerio.engine.index.core.step;

/**
 * Base class of analysis steps that are executed periodically (e.g. to poll an external system)
 * instead of for the commits of the project. The scheduler starts them every
 * {@link #DEFAULT_PERIOD_SECONDS} seconds unless the trigger sets the parameter
 * {@value #PERIOD_PARAMETER}; steps may skip runs based on their own polling interval.
 */
public abstract class PeriodicAnalysisStepBase extends AnalysisStepBase {

	/** The trigger parameter holding the period in seconds (attribute "value"). */
	public static final String PERIOD_PARAMETER = "period-seconds";

	/** The period used if the trigger sets none. */
	public static final int DEFAULT_PERIOD_SECONDS = 60;
}
