/*
 * Deletes the external analysis results of all commits whose stored commit info names the
 * partition given as the job parameter. execute creates a temporary on-disk directory under the
 * working directory and runs the deletion with a store factory backed by it. The deletion loads
 * every commit info from the modifier's input store and keeps the commits whose partition matches.
 * It removes their test coverage delta entries, deletes the commits through the modifier, and then
 * lets the modifier schedule a rollback if needed.
 */
package com.melnevo.index.external.input;

import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.ExternalUploadIndexBase;
import com.melnevo.index.external.tools.ExternalUploadIndexModifier;
import com.melnevo.index.testgap.trend.TestCoverageDeltaIndex;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StoreFactory;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Explicitly deletes all external analysis results of commits which are associated with a certain partition name
 *
 */
public class DeleteExternalAnalysisPartitionTrigger extends PrivilegedTriggerBase {

	@Override
	public void execute() throws StorageException {
		// The partition name is compared with equals, so commit infos whose partition is null
		// never match.
		String partition = jobDescriptor.getParameter();

		String workingDirectory = MelnevoWorkingDirectoryOption.getWorkingDirectory(storageLayer);
		File temporaryStorageDirectory;
		try {
			// IOException is wrapped because execute declares only StorageException.
			temporaryStorageDirectory = StoreFactory.createTemporaryStorageDirectory(workingDirectory, "__delete");
		} catch (IOException e) {
			throw new StorageException(e);
		}

		StoreFactory.runWithTemporaryOnDiskStoreFactory(storeFactory -> {
			deleteCommitsInPartition(storeFactory, partition);

		}, temporaryStorageDirectory);
	}

	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.PRIORITY_FULLY_ISOLATED;
	}

	private void deleteCommitsInPartition(StoreFactory storeFactory, String partition)
			throws StorageException {

		IStorageSystem rawProjectStorageSystem = storageLayer.openRawProjectStorageSystem(jobDescriptor.getProjectName());
		ExternalUploadIndexModifier<?> modifier = new ExternalUploadIndexModifier<>(rawProjectStorageSystem,
				storageLayer.getStorageCacheProvider().getCacheProvider(jobDescriptor.getProjectName()), storeFactory,
				"external-analysis-results", ExternalAnalysisResultIndex.class);

		List<ExternalAnalysisCommitInfo> commitInfos = ExternalUploadIndexBase.loadCommitInfos(modifier.getInputResultStore());

		// The set collapses commit infos that share the same commit, so each commit is removed and
		// deleted once.
		Set<CommitDescriptor> commitsToDelete = new HashSet<>(
				CollectionUtils.filterAndMap(commitInfos, commitInfo -> partition.equals(commitInfo.getPartition()),
						CommitAssociatedObjectBase::getCommit));

		// The storage system is closed by try-with-resources before the modifier deletes the
		// commits.
		try (SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(rawProjectStorageSystem,
				storageLayer.getStorageCacheProvider().getCacheProvider(jobDescriptor.getProjectName()))) {
			TestCoverageDeltaIndex index = projectStorageSystem
					.openProjectIndex(TestCoverageDeltaIndex.class, null);
			for (CommitDescriptor commit : commitsToDelete) {
				index.removeEntry(commit);
			}
		}
		// Receives the whole set at once. An empty set is passed on unchanged.
		modifier.deleteCommits(commitsToDelete);

		// Runs after deletion, whether or not any commit matched.
		modifier.scheduleRollbackIfNeeded(jobDescriptor.getProjectName(), storageLayer);
	}
}
