package org.solmerio.engine.index.configuration.instance;

/**
 * Options that change how metric values are evaluated against thresholds.
 */
public enum EThresholdEvaluationOption {

	/** An assessment metric is rated red as soon as any of its thresholds is violated. */
	ASSESSMENT_METRIC_RED_IF_ANY_THRESHOLD_VIOLATED
}
