package com.melnevo.index.quality_report;

import java.util.UUID;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** Stores the quality reports, by report id. */
@Index(name = QualityReportsIndex.INDEX_NAME, options = { EStorageOption.BACKUP })
public class QualityReportsIndex extends SerializationBasedValueIndexBase<QualityReport> implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "quality-reports";

	/** Constructor. */
	public QualityReportsIndex(IStore store) {
		super(store);
	}

	/** Returns the report with the given id, or {@code null} if there is none. */
	public QualityReport getQualityReport(String reportId) throws StorageException {
		return getValue(reportId);
	}

	/** Returns all reports with their ids. */
	public PairList<String, QualityReport> getQualityReports() throws StorageException {
		return getAllEntries();
	}

	/** Stores the report under the id of its meta information, replacing a report with the same id. */
	public void storeReport(QualityReport report) throws StorageException {
		setValue(report.getMetaInfo().getId(), report);
	}

	/** Removes the report. */
	public void removeReport(QualityReport report) throws StorageException {
		removeValue(report.getMetaInfo().getId());
	}

	/** Returns a new id that no stored report has. */
	public String generateIdForNewReport() throws StorageException {
		String id;
		do {
			id = UUID.randomUUID().toString();
		} while (hasValue(id));
		return id;
	}
}
