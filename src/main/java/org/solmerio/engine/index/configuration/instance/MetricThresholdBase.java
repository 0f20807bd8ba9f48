package org.solmerio.engine.index.configuration.instance;

import java.io.Serializable;

/**
 * Base class of metric thresholds: a metric (optionally restricted to a sub path) shown under a
 * display name.
 */
public abstract class MetricThresholdBase implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Returns the sub path the metric is read for, or <code>null</code> for the whole project. */
	public abstract String getSubPath();

	/** Returns the name under which the threshold is shown. */
	public abstract String getDisplayName();
}
