package com.melnevo.index.testimpact;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Holds the manual SAP test runs ({@link ManualSapTestInfo}) whose testwise coverage is to be
 * fetched from the SAP system, by {@link ManualSapTestInfo#makeKey()}. Fetched reports are kept for
 * a while after their test run and then removed.
 */
@Index(name = TemporarySapTestInfoIndex.INDEX_NAME)
public class TemporarySapTestInfoIndex extends SerializationBasedValueIndexBase<ManualSapTestInfo>
		implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "temporary-sap-test-info";

	/** How long a fetched report is kept after its test run started. */
	private static final Duration FETCHED_REPORT_RETENTION = Duration.ofDays(14);

	/** Constructor. */
	public TemporarySapTestInfoIndex(IStore store) {
		super(store);
	}

	/** Returns the test runs whose report is not fetched yet. */
	public List<ManualSapTestInfo> getTestsToBeFetched() throws StorageException {
		List<ManualSapTestInfo> tests = new ArrayList<>();
		PairList<String, ManualSapTestInfo> entries = getAllEntries();
		for (int i = 0; i < entries.size(); i++) {
			if (entries.getSecond(i).getReport() == null) {
				tests.add(entries.getSecond(i));
			}
		}
		return tests;
	}

	/** Removes the test runs whose report was fetched and which started before the retention period. */
	public void removeOldAndIntegratedReports() throws StorageException {
		long oldestKeptStart = System.currentTimeMillis() - FETCHED_REPORT_RETENTION.toMillis();
		List<String> removedKeys = new ArrayList<>();
		PairList<String, ManualSapTestInfo> entries = getAllEntries();
		for (int i = 0; i < entries.size(); i++) {
			ManualSapTestInfo test = entries.getSecond(i);
			if (test.getReport() != null && test.getStartTimestamp() < oldestKeptStart) {
				removedKeys.add(entries.getFirst(i));
			}
		}
		removeValues(removedKeys);
	}
}
