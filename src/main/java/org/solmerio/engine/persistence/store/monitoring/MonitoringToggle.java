package org.solmerio.engine.persistence.store.monitoring;

/** Switches for the storage monitoring, read from system properties at startup. */
public class MonitoringToggle {

	/** Whether storage operations are monitored. */
	public static final boolean ENABLE_STORAGE_MONITORING = Boolean
			.parseBoolean(System.getProperty("com.melnevo.storage.monitoring", "true"));

	/** Whether slow storage operations are logged. */
	public static final boolean ENABLE_SLOW_OPERATION_REPORTING = Boolean
			.getBoolean("com.melnevo.storage.monitoring.report-slow-operations");

	/** Operations taking at least this many nanoseconds count as slow (default 1 second). */
	public static final long SLOW_OPERATION_MONITORING_THRESHOLD_NANOS = Long
			.getLong("com.melnevo.storage.monitoring.slow-threshold-nanos", 1_000_000_000L);
}
