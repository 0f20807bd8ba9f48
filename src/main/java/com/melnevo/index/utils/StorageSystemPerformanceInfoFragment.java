package com.melnevo.index.utils;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.system_info.SystemInfoEntry;
import org.solmerio.engine.index.system_info.SystemInfoFragmentBase;
import org.solmerio.engine.persistence.store.monitoring.OperationMonitor;

/**
 * Performance information of the storage system (operation rates and runtimes per kind of storage operation), as
 * collected periodically from the storage system monitor.
 */
public class StorageSystemPerformanceInfoFragment extends SystemInfoFragmentBase {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** The update interval (the monitor is read every five seconds). */
	private static final long UPDATE_INTERVAL_MILLIS = 5_000;

	/** Nanoseconds per millisecond. */
	private static final double NANOS_PER_MILLI = 1e6;

	/** The rates of the storage operations in the last interval. */
	private final ArrayList<OperationMonitor.OperationRates> operationRates;

	/** Constructor. */
	public StorageSystemPerformanceInfoFragment(List<OperationMonitor.OperationRates> operationRates) {
		this.operationRates = new ArrayList<>(operationRates);
	}

	/** {@inheritDoc} */
	@Override
	public String getFragmentCaption() {
		return "Storage System Performance";
	}

	/** {@inheritDoc} */
	@Override
	public long getUpdateIntervalMillis() {
		return UPDATE_INTERVAL_MILLIS;
	}

	/** {@inheritDoc} */
	@Override
	public List<SystemInfoEntry> convertToKeyValuePairs() {
		List<SystemInfoEntry> result = new ArrayList<>();
		for (OperationMonitor.OperationRates rates : operationRates) {
			String name = rates.getOperationName();
			result.add(new SystemInfoEntry(name + " operations per second", rates.getOperationsPerSecond()));
			result.add(new SystemInfoEntry(name + " keys per second", rates.getKeysPerSecond()));
			result.add(new SystemInfoEntry(name + " average runtime (ms)", rates.getAverageNanos() / NANOS_PER_MILLI));
			result.add(new SystemInfoEntry(name + " slow operations", rates.getSlowOperationCount()));
		}
		return result;
	}
}
