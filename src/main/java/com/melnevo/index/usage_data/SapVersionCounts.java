package com.melnevo.index.usage_data;

import java.util.Map;
import java.util.TreeMap;

import org.solmerio.lib.commons.collections.CounterSet;

/**
 * How often which ABAP system versions and SAP connector versions were seen, as
 * reported in the {@link UsageData}.
 */
public class SapVersionCounts {

	/** Frequency of each ABAP system version. */
	private final Map<String, Integer> abapVersions;

	/** Frequency of each SAP connector version. */
	private final Map<String, Integer> connectorVersions;

	/** Constructor. The counts are copied. */
	public SapVersionCounts(CounterSet<String> abapVersionFrequency, CounterSet<String> connectorVersionFrequency) {
		this.abapVersions = new TreeMap<>(abapVersionFrequency.toMap());
		this.connectorVersions = new TreeMap<>(connectorVersionFrequency.toMap());
	}

	/** Returns the frequency of each ABAP system version (sorted by version). */
	public Map<String, Integer> getAbapVersions() {
		return abapVersions;
	}

	/** Returns the frequency of each SAP connector version (sorted by version). */
	public Map<String, Integer> getConnectorVersions() {
		return connectorVersions;
	}
}
