/*
 * Stamps serialVersionUID 1 onto a fixed list of class names held in a serialized entity pool, as
 * the storage migration step for version 68. The constructor passes false to the base class, and
 * migrate walks the list in order, calling the inherited setSerialVersionUID helper once per name.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;
import java.util.Arrays;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;

/** The migrator introducing a serialVersionUID to all the relevant classes. */
public class MigrationVersion68SerialVersionUID extends SerializedValueMigratorBase {

	/**
	 * Nine fully qualified names, with nested classes written in binary form using "$". The list
	 * is unmodifiable, so the loop in migrate always sees the same entries in the same order.
	 */
	private static final UnmodifiableList<String> CLASSES_WITH_MISSING_SERIAL_VERSION_UID =
			CollectionUtils.asUnmodifiable(Arrays.asList("com.melnevo.index.quality_report.ReportProfile$ReportPointInTime",
					"com.melnevo.index.metrics.assessment.MetricAssessment",
					"com.melnevo.index.quality_report.slides.ProjectBranchPath",
					"com.melnevo.index.quality_report.slides.SelfContainedFinding",
					"com.melnevo.index.quality_report.slides.SelfContainedFinding$FindingLocation",
					"com.melnevo.index.quality_report.slides.SelfContainedFinding$FindingContent",
					"com.melnevo.index.quality_report.SlideRenderDataBase",
					"com.melnevo.index.quality_report.slides.WrappedLogEntry",
					"org.solmerio.engine.index.resource.metrics.values.MetricValueBase"));

	/** Constructor */
	public MigrationVersion68SerialVersionUID() {
		super(false);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		// Ties this migrator to storage version 68 through the returned enum constant.
		return EStorageSystemVersion.STORAGE_SYSTEM_V68;
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {

		// Set serialVersionUID 1 for all classes that are missing one
		for (String className : CLASSES_WITH_MISSING_SERIAL_VERSION_UID) {
			// Each listed class gets the same value 1L. An exception thrown for one name ends the
			// loop, so the names after it are not processed in that run.
			setSerialVersionUID(className, 1L, entityPool);
		}

	}
}
