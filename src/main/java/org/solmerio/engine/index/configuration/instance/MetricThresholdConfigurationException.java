package org.solmerio.engine.index.configuration.instance;

/**
 * Thrown when a metric threshold configuration is missing or invalid.
 */
public class MetricThresholdConfigurationException extends Exception {

	/** The serial version UID for the exception */
	private static final long serialVersionUID = 1L;

	/** Constructor with a message. */
	public MetricThresholdConfigurationException(String message) {
		super(message);
	}
}
