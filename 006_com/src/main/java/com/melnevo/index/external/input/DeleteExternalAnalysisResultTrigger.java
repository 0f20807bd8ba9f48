/*
 * Deletes the external analysis results of the single commit the job was scheduled on. Like the
 * partition trigger, it creates a temporary on-disk directory and runs inside a store factory
 * backed by it. The callback first removes the commit's test coverage delta entry and then deletes
 * the commit through the modifier. When the commit does not exist, it logs an error and returns
 * without scheduling a rollback.
 */
package com.melnevo.index.external.input;

import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.tools.ExternalUploadIndexModifier;
import com.melnevo.index.testgap.trend.TestCoverageDeltaIndex;

import java.io.File;
import java.io.IOException;

import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StoreFactory;

/**
 * Explicitly deletes external analysis results of a commit
 *
 */
public class DeleteExternalAnalysisResultTrigger extends PrivilegedTriggerBase {

	@Override
	public void execute() throws StorageException {
		// The scheduling commit of the job is the commit to delete.
		CommitDescriptor deleteCommit = jobDescriptor.getSchedulingCommit();

		getLogger().warn("Explicit removal of external analysis results scheduled by user for commit " + deleteCommit);

		String workingDirectory = MelnevoWorkingDirectoryOption.getWorkingDirectory(storageLayer);
		File temporaryStorageDirectory;
		try {
			temporaryStorageDirectory = StoreFactory.createTemporaryStorageDirectory(workingDirectory, "__delete");
		} catch (IOException e) {
			throw new StorageException(e);
		}

		StoreFactory.runWithTemporaryOnDiskStoreFactory(storeFactory -> {
			IStorageSystem rawProjectStorageSystem = storageLayer
					.openRawProjectStorageSystem(jobDescriptor.getProjectName());
			ExternalUploadIndexModifier<ExternalAnalysisCommitInfo> modifier = new ExternalUploadIndexModifier<>(
					rawProjectStorageSystem,
					storageLayer.getStorageCacheProvider().getCacheProvider(jobDescriptor.getProjectName()), storeFactory,
					"external-analysis-results", ExternalAnalysisResultIndex.class);
			try (SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(rawProjectStorageSystem,
					storageLayer.getStorageCacheProvider().getCacheProvider(jobDescriptor.getProjectName()))) {
				TestCoverageDeltaIndex index = projectStorageSystem
						.openProjectIndex(TestCoverageDeltaIndex.class, null);
				// Runs before the existence check, so the delta entry is removed even when the
				// deletion then reports no such commit.
				index.removeEntry(deleteCommit);

				if (!modifier.deleteExistingCommit(deleteCommit)) {
					getLogger().error("Attempted to delete non-existing commit " + deleteCommit);
					// Leaves only the callback. The try block still closes the storage system, and
					// scheduleRollbackIfNeeded is skipped.
					return;
				}
			}
			// Reached only after the commit was deleted.
			modifier.scheduleRollbackIfNeeded(jobDescriptor.getProjectName(), storageLayer);
		}, temporaryStorageDirectory);
	}

	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.PRIORITY_FULLY_ISOLATED;
	}
}
