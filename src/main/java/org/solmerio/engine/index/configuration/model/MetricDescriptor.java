package org.solmerio.engine.index.configuration.model;

/**
 * A metric that an analysis configuration provides and that can be switched on and off (the value
 * is "true" or "false").
 */
public class MetricDescriptor extends ConfigurationItemBase {

	/** Whether the metric is computed. */
	private boolean metricEnabled = true;

	/** Constructor. */
	public MetricDescriptor(String name, String description) {
		super(name, description);
	}

	/** Returns whether the metric is computed. */
	public boolean isMetricEnabled() {
		return metricEnabled;
	}

	/** Switches the metric on ("true") or off (any other value). */
	@Override
	public void setValue(String value) {
		metricEnabled = Boolean.parseBoolean(value);
	}
}
