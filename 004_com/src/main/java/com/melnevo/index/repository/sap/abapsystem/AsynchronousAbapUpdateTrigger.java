/*
 * Polls background ABAP export jobs recorded in a global index and brings the finished results
 * into the repository. On each run, execute opens the global partition and reads the global SAP
 * connection option and the export index into fields. The helper methods then share those fields,
 * so execute must run before any of them. Each scheduled export is checked in turn. A missing
 * configuration, a timeout or an aborted job logs an error and removes the entry. A pending job,
 * or a fetch that yields no result, leaves the entry for a later run. A returned ZIP is applied as
 * a full update and the entry is then deleted.
 */
package com.melnevo.index.repository.sap.abapsystem;

import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.repository.sap.abapsystem.rfc.AsynchronousAbapExportFetcher;
import com.melnevo.index.repository.sap.abapsystem.rfc.EScheduledJobState;

import java.time.Duration;
import java.time.Instant;

import org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.option.ShadowModeOption;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** Updates asynchronous ABAP exports from index once they are ready to obtain */
public class AsynchronousAbapUpdateTrigger extends OptionScheduledTriggerBase {

	/** Global storage system */
	private SchemaAwareStorageSystem globalStroageSystem;

	/** Global SAP connection description */
	private GlobalSapSystemConnectionOption globalSapConnectionOption;

	/** Accessor for configuration index. */
	private ServerOptionIndex serverOptionIndex;

	/** Index of background jobs in the ABAP system */
	private AsynchronousAbapExportIndex asynchronousAbapExportIndex;

	@Override
	public void execute() throws StorageException {
		globalStroageSystem = IndexUtils.getGlobalPartition(rootStorageSystemProvider);
		// In shadow mode the run returns at once, so every scheduled entry stays in the index
		// unchanged.
		if (ShadowModeOption.isShadowModeEnabled(globalStroageSystem)) {
			return;
		}

		serverOptionIndex = globalStroageSystem.openGlobalIndex(ServerOptionIndex.class, null);
		globalSapConnectionOption = ServerOptionRegistry.getInstance()
				.getServerOption("sap.abap.global", GlobalSapSystemConnectionOption.class, serverOptionIndex);

		asynchronousAbapExportIndex = globalStroageSystem.openGlobalIndex(AsynchronousAbapExportIndex.class, null);

		// A StorageException thrown for one export ends this loop, so the remaining exports wait
		// for the next run.
		for (AsynchronousAbapExport scheduledExport : asynchronousAbapExportIndex.getAllScheduledAbapExports()) {
			processScheduledExport(scheduledExport);
		}

	}

	/** Processes one background job in ABAP system */
	private void processScheduledExport(AsynchronousAbapExport scheduledExport) throws StorageException {
		AbapSystemDescription abapSystemDescription = AbapSystemDescription
				.getInstanceFromOptionIndex(scheduledExport.configurationId, serverOptionIndex);
		// Without a configuration the entry is dropped with an error, so other exports are still processed.
		if (abapSystemDescription == null) {
			processErrorAndAbortFurtherQuerying(scheduledExport,
					"has no SAP connection configured for id " + scheduledExport.configurationId);
			return;
		}
		if (!abapSystemDescription.fetchFromSapSystem) {
			// With fetching disabled, the entry is kept but neither queried nor checked for
			// timeout, so it does not age out while fetching stays off.
			return;
		}

		AsynchronousAbapExportFetcher exportFetcher = new AsynchronousAbapExportFetcher(
				scheduledExport.configurationId, abapSystemDescription, globalSapConnectionOption,
				scheduledExport.functionUnitId);

		// Removes and logs timed-out exports and returns, so their job state is not queried.
		if (removeJobsWaitingForLongTime(scheduledExport)) {
			return;
		}

		EScheduledJobState jobState;
		try {
			jobState = exportFetcher.getJobState();
		} catch (RepositoryException e) {
			// Wrapping the error aborts the whole run at this export, and its entry stays in the
			// index to be retried later.
			throw new StorageException("Unable to get job state for " + scheduledExport.getKey(), e);
		}

		switch (jobState) {
		case ABORTED:
			processErrorAndAbortFurtherQuerying(scheduledExport,
					"execution aboreted with errors, probably a roll back occured");
			break;
		// A pending job returns before deleteFromIndex, so it is queried again on the next run.
		case PENDING:
			return;
		// Any state other than ABORTED or PENDING is treated as finished. If execute returns
		// false, the entry is kept and retried on the next run.
		default:
			try {
				boolean hasResult = exportFetcher.execute();
				if (hasResult) {
					updateAbapGitRepository(exportFetcher.getZipContent(), scheduledExport,
							abapSystemDescription.enableArchive,
							abapSystemDescription.clearTestCoverage);
				} else {
					return;
				}
			} catch (RepositoryException e) {
				throw new StorageException(
						"Error when fetching result for scheduled job " + scheduledExport.getKey(), e);
			}
			break;
		}

		// Reached only after an aborted job or a processed result. Pending jobs and fetches
		// without a result have already returned.
		deleteFromIndex(scheduledExport);

	}

	/** Extract zip content to Git repository and update storage */
	private void updateAbapGitRepository(byte[] zipContent, AsynchronousAbapExport scheduledExport,
			boolean enableArchive, boolean clearTestCoverage) throws StorageException {
		// Null or empty content counts as a failed job rather than as a case to retry.
		if (zipContent == null || zipContent.length == 0) {
			processErrorAndAbortFurtherQuerying(scheduledExport, "returned empty zip content (" + zipContent + ")");
			return;
		}
		AbapRepositoryUpdater repositoryUpdater = new AbapRepositoryUpdater(scheduledExport.configurationId,
				enableArchive, clearTestCoverage, serverOptionIndex, globalStroageSystem, getLogger());
		// The ZIP is saved as the working file before updateRepository runs, and both calls use
		// FULL mode.
		repositoryUpdater.saveWorkingFile(zipContent, EUpdateMode.FULL);
		try {
			repositoryUpdater.updateRepository(EUpdateMode.FULL);
		} catch (GitBridgeException e) {
			throw new StorageException("Unable to update Git repositroy", e);
		}
	}

	/** Removes scheduled export from index */
	private void deleteFromIndex(AsynchronousAbapExport scheduledExport) throws StorageException {
		asynchronousAbapExportIndex.removeValue(scheduledExport.getKey());
	}

	/** Drops jobs which were scheduled too long ago (are not finished within hours); returns whether it dropped one. */
	private boolean removeJobsWaitingForLongTime(AsynchronousAbapExport scheduledExport) throws StorageException {
		// Example: with maxAsynchronousWaitHours of 4, the limit is 14400 seconds. A job scheduled
		// 14401 seconds ago is dropped, while one scheduled exactly 14400 seconds ago is kept.
		long waitTimeSeconds = Duration.between(scheduledExport.scheduleTime, Instant.now()).getSeconds();
		if (waitTimeSeconds > globalSapConnectionOption.maxAsynchronousWaitHours * 3600) {
			processErrorAndAbortFurtherQuerying(scheduledExport,
					"was scheduled more than " + globalSapConnectionOption.maxAsynchronousWaitHours + " hours ago");
			return true;
		}
		return false;
	}

	/** Processes a scheduled export as failed */
	private void processErrorAndAbortFurtherQuerying(AsynchronousAbapExport scheduledExport, String errorMessage)
			throws StorageException {
		// The entry is removed before logging, so this export is never polled again.
		deleteFromIndex(scheduledExport);
		getLogger().error("ABAP export background job " + scheduledExport.getKey() + " " + errorMessage
				+ " - Will not be querried anymore. Check in SAP system for errors.");
	}

}
