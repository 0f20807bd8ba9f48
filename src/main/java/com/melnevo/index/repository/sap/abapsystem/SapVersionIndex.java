package com.melnevo.index.repository.sap.abapsystem;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Holds the versions seen in the connected SAP systems: the version of the ABAP system and the
 * version of the connector installed there, each under a key made of its kind and the id of the
 * SAP connection. Used to count how often each version is in use.
 */
@Index(name = SapVersionIndex.INDEX_NAME)
public class SapVersionIndex extends SerializationBasedValueIndexBase<String> implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "sap-versions";

	/** Key prefix of the ABAP system versions. */
	private static final String ABAP_VERSION_PREFIX = "abap#";

	/** Key prefix of the connector versions. */
	private static final String CONNECTOR_VERSION_PREFIX = "connector#";

	/** Constructor. */
	public SapVersionIndex(IStore store) {
		super(store);
	}

	/** Returns how many SAP connections use each ABAP system version. */
	public CounterSet<String> getAbapVersionFrequency() throws StorageException {
		return countValues(ABAP_VERSION_PREFIX);
	}

	/** Returns how many SAP connections use each connector version. */
	public CounterSet<String> getConnectorVersionFrequency() throws StorageException {
		return countValues(CONNECTOR_VERSION_PREFIX);
	}

	/** Counts the values of the entries whose key starts with the prefix. */
	private CounterSet<String> countValues(String prefix) throws StorageException {
		CounterSet<String> frequency = new CounterSet<>();
		PairList<String, String> entries = getEntriesStartingWith(prefix);
		for (int i = 0; i < entries.size(); i++) {
			frequency.inc(entries.getSecond(i));
		}
		return frequency;
	}
}
