/*
 * Migrates each stored value of a branch-based store to storage version 48 by reading it as a
 * legacy-shaped class and rebuilding it in the current types. The partition list value is returned
 * as stored. The commit value becomes an ExternalAnalysisCommitInfo whose commit descriptor is
 * read directly from the raw serialized fields. Every other value is read as
 * UnmigratedV48ExternalAnalysisResult and split into one ExternalAnalysisResults container that
 * holds a typed result per populated field. Parse, deserialization and write failures surface as
 * StorageException.
 */
package com.melnevo.index.migration.v48_external_analysis_result;

import com.melnevo.core.migration.store.BranchBasedStoreBatchMigratorBase;
import com.melnevo.index.external.ExternalAnalysisCommitInfo;

import java.io.IOException;
import java.util.List;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultDependencyInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultFindings;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultLineCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultMetricSchemaChange;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultMetrics;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultMultiFileRangeCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultProbeCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultProcessStepInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultTestDetails;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultTestExecution;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResults;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;
import org.solmerio.lib.commons.serialization.utils.SerializationMigrationUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Only migrateValue is overridden here, so keys pass through as the base class handles them.
 */
public class MigrateV48ExternalAnalysisResult extends BranchBasedStoreBatchMigratorBase {

	public MigrateV48ExternalAnalysisResult() {
		super(EStorageSystemVersion.STORAGE_SYSTEM_V48, true);
	}

	@Override
	protected byte[] migrateValue(byte[] key, byte[] value) throws StorageException {
		try {
			// Parsing happens before the key checks, so even the partition list value must parse;
			// malformed bytes throw IOException, which ends up as a StorageException.
			SerializedEntityPool entityPool = SerializedEntityParser.parse(value);
			String keyAsString = StringUtils.bytesToString(key);

			// Partition list should always stay the same.
			if ("#-#partition-list#-#".equals(keyAsString)) { //$NON-NLS-1$//$NON-NLS-2$
				// The original byte array is returned as is, without re-serializing the parsed
				// pool.
				return value;
			}

			if ("#-#commit#-#".equals(keyAsString)) { //$NON-NLS-1$//$NON-NLS-2$
				// Renaming the class inside the pool before rebuilding the root object makes the
				// stored commit info come back as the legacy-shaped
				// UnmigratedV48ExternalAnalysisCommitInfo, so its old fields can be read directly.
				entityPool.renameClass("com.melnevo.index.external.ExternalAnalysisCommitInfo",
						"com.melnevo.index.migration.v48_external_analysis_result.UnmigratedV48ExternalAnalysisCommitInfo");
				UnmigratedV48ExternalAnalysisCommitInfo oldCommitInfo = (UnmigratedV48ExternalAnalysisCommitInfo) SerializationMigrationUtils
						.serializeRootEntities(entityPool);

				// The commit descriptor is not read from the rebuilt object but from the raw
				// serialized objects of the same pool.
				List<SerializedObject> entities = entityPool.getEntities(SerializedObject.class);
				CommitDescriptor commit = extractCommitDescriptor(entityPool, entities);

				// Username, message, partition and file delta are copied unchanged; only the
				// commit descriptor is rebuilt.
				return StorageUtils.serialize(new ExternalAnalysisCommitInfo(commit, oldCommitInfo.username,
						oldCommitInfo.message, oldCommitInfo.partition, oldCommitInfo.fileDelta));
			}

			// Any key other than the two special ones is handled as an external analysis result,
			// again by renaming the stored class to its legacy-shaped counterpart before
			// rebuilding.
			entityPool.renameClass("com.melnevo.index.external.ExternalAnalysisResult",
					"com.melnevo.index.migration.v48_external_analysis_result.UnmigratedV48ExternalAnalysisResult");
			UnmigratedV48ExternalAnalysisResult oldExternalAnalysisResult = (UnmigratedV48ExternalAnalysisResult) SerializationMigrationUtils
					.serializeRootEntities(entityPool);
			// One addResult call is made per populated old field, always in the same order: line
			// coverage, probe coverage, dependency info, findings, multi-file range coverage, test
			// details, metrics, metric schema changes, process info, test execution. For example,
			// an old result with only findings [f1] and an empty metrics map yields a container
			// with just one findings result.
			ExternalAnalysisResults newExternalAnalysisResults = new ExternalAnalysisResults();
			if (oldExternalAnalysisResult.coverageInfo != null) {
				// Every not null list counts as a `add` operation to the aggregation,
				// therefore we only add those results that are not null
				newExternalAnalysisResults.addResult(new ExternalAnalysisResultLineCoverage(oldExternalAnalysisResult.coverageInfo));
			}
			if (oldExternalAnalysisResult.coverageProbeInfo != null) {
				newExternalAnalysisResults.addResult(new ExternalAnalysisResultProbeCoverage(oldExternalAnalysisResult.coverageProbeInfo));
			}
			if (oldExternalAnalysisResult.dependencyInfo != null) {
				newExternalAnalysisResults.addResult(new ExternalAnalysisResultDependencyInfo(oldExternalAnalysisResult.dependencyInfo));
			}
			// Findings and, below, metric schema changes are skipped when null or empty, and
			// metrics when null or empty; the other fields are skipped only when null.
			if (!CollectionUtils.isNullOrEmpty(oldExternalAnalysisResult.findings)) {
				newExternalAnalysisResults.addResult(new ExternalAnalysisResultFindings(oldExternalAnalysisResult.findings));
			}
			if (oldExternalAnalysisResult.multiFileRangeCoverageInfo != null) {
				newExternalAnalysisResults.addResult(new ExternalAnalysisResultMultiFileRangeCoverage(oldExternalAnalysisResult.multiFileRangeCoverageInfo));
			}
			if (oldExternalAnalysisResult.testDetails != null) {
				newExternalAnalysisResults.addResult(new ExternalAnalysisResultTestDetails(oldExternalAnalysisResult.testDetails));
			}
			if (oldExternalAnalysisResult.metrics != null && !oldExternalAnalysisResult.metrics.isEmpty()) {
				newExternalAnalysisResults.addResult(new ExternalAnalysisResultMetrics(oldExternalAnalysisResult.metrics));
			}
			if (!CollectionUtils.isNullOrEmpty(oldExternalAnalysisResult.metricSchemaChanges)) {
				newExternalAnalysisResults.addResult(new ExternalAnalysisResultMetricSchemaChange(oldExternalAnalysisResult.metricSchemaChanges));
			}
			if (oldExternalAnalysisResult.processInfo != null) {
				newExternalAnalysisResults.addResult(new ExternalAnalysisResultProcessStepInfo(oldExternalAnalysisResult.processInfo));
			}
			if (oldExternalAnalysisResult.testExecution != null) {
				newExternalAnalysisResults.addResult(new ExternalAnalysisResultTestExecution(oldExternalAnalysisResult.testExecution));
			}
			// An old result whose fields are all null or empty serializes as an empty container.
			return StorageUtils.serialize(newExternalAnalysisResults);
		} catch (IOException | ClassNotFoundException e) {
			// IOException comes from parsing or serializing, ClassNotFoundException from
			// rebuilding objects after the class renames.
			throw new StorageException(e);
		}
	}

	/**
	 * Scans the serialized objects in list order and uses the first one with a non-null "commit"
	 * field; that value is an Integer handle into the pool pointing at the descriptor object.
	 */
	private static CommitDescriptor extractCommitDescriptor(SerializedEntityPool entityPool,
			List<SerializedObject> entities) throws IOException {
		for (SerializedObject entity : entities) {
			Object commitDescriptorHandle = entity.getFieldValue("commit");
			if (commitDescriptorHandle != null) {
				SerializedObject entityObject = entityPool.getEntity((Integer) commitDescriptorHandle,
						SerializedObject.class);
				// The descriptor's "branchName" is itself a handle to a string object, so it needs
				// a second pool lookup, while "timestamp" is stored directly as a Long.
				String branchName = entityPool
						.getEntity((Integer) entityObject.getFieldValue("branchName"), SerializedStringObject.class)
						.getValue();
				long timestamp = (Long) entityObject.getFieldValue("timestamp");
				return new CommitDescriptor(branchName, timestamp);
			}
		}
		// This IllegalStateException is not among the exceptions migrateValue wraps, so it
		// propagates unchanged.
		throw new IllegalStateException("No commit descriptor found!");
	}
}
