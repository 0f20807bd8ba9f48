/*
 * Scheduled trigger that synchronizes one ABAP system configuration, identified by the selector of
 * the job parameter, into its Git repository. execute opens the global indexes, picks the update
 * mode and builds an AbapRepositoryUpdater. It then either imports already staged ZIPs, queues an
 * asynchronous full export, or fetches an export synchronously and imports it. Synchronous
 * failures lead to an SCOV restart when coverage is outdated, one recovery retry for incremental
 * updates, or a StorageException otherwise. The fields are filled by execute and read by the
 * private helpers, so those helpers rely on execute having run first; log messages and exceptions
 * carry the configuration id as prefix.
 */
package com.melnevo.index.repository.sap.abapsystem;

import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.gitbridge.abap.OutdatedCoverageException;
import com.melnevo.index.repository.sap.abapsystem.rfc.AbapScovRestarter;
import com.melnevo.index.repository.sap.abapsystem.rfc.AsynchrounousAbapExportScheduler;
import com.melnevo.index.repository.sap.abapsystem.rfc.SynchronousAbapExportRetriever;

import java.io.File;

import org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase;
import org.solmerio.engine.index.option.OptionRegistryBase;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.option.ShadowModeOption;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.logging.ILogger;

/** Base class for triggers that synchronize a specific ABAP system connection. */
public abstract class AbapSynchronizeTriggerBase extends OptionScheduledTriggerBase {

	/**
	 * Set anew on every execute past the shadow mode check; they stay null until then.
	 */
	private AbapSystemDescription abapSystemDescription;
	private GlobalSapSystemConnectionOption accountportalConnectionOption;
	private ServerOptionIndex serverOptionIndex;
	private AsynchronousAbapExportIndex asynchronousAbapExportIndex;
	private AbapRepositoryUpdater repositoryUpdater;
	/**
	 * Mutable during a run: forced to INITIAL before the updater exists, switched to RECOVERY on
	 * retry, and the current value is what exporters and saveWorkingFile receive.
	 */
	private EUpdateMode updateMode;
	private final ILogger abapConfigurationLogger = new AbapConfigurationLogger();

	/**
	 * Forwards to the superclass logger with the configuration id prefixed; it must call
	 * super.getLogger() because getLogger is overridden to return this very logger, which would
	 * recurse without end.
	 */
	private class AbapConfigurationLogger implements ILogger {

		@Override
		public void debug(Object message) {
			AbapSynchronizeTriggerBase.super.getLogger().debug(prependConfigurationId(message));
		}

		@Override
		public void debug(Object message, Throwable throwable) {
			AbapSynchronizeTriggerBase.super.getLogger().debug(prependConfigurationId(message), throwable);
		}

		@Override
		public void info(Object message) {
			AbapSynchronizeTriggerBase.super.getLogger().info(prependConfigurationId(message));
		}

		@Override
		public void info(Object message, Throwable throwable) {
			AbapSynchronizeTriggerBase.super.getLogger().info(prependConfigurationId(message), throwable);
		}

		@Override
		public void warn(Object message) {
			AbapSynchronizeTriggerBase.super.getLogger().warn(prependConfigurationId(message));
		}

		@Override
		public void warn(Object message, Throwable throwable) {
			AbapSynchronizeTriggerBase.super.getLogger().warn(prependConfigurationId(message), throwable);
		}

		@Override
		public void error(Object message) {
			AbapSynchronizeTriggerBase.super.getLogger().error(prependConfigurationId(message));
		}

		@Override
		public void error(Object message, Throwable throwable) {
			AbapSynchronizeTriggerBase.super.getLogger().error(prependConfigurationId(message), throwable);
		}
	}

	/** Returns the triggering repository update mode. */
	abstract protected EUpdateMode getTriggerMode();

	@Override
	public ILogger getLogger() {
		return abapConfigurationLogger;
	}

	@Override
	public void execute() throws StorageException {
		SchemaAwareStorageSystem globalStorageSystem = IndexUtils.getGlobalPartition(rootStorageSystemProvider);
		// Shadow mode ends the run before any field is set or any repository is touched.
		if (ShadowModeOption.isShadowModeEnabled(globalStorageSystem)) {
			return;
		}

		abapSystemDescription = (AbapSystemDescription) getTriggeringOption(AbapSystemDescription.class);

		serverOptionIndex = globalStorageSystem.openGlobalIndex(ServerOptionIndex.class, null);

		asynchronousAbapExportIndex = globalStorageSystem.openGlobalIndex(AsynchronousAbapExportIndex.class, null);

		accountportalConnectionOption = (GlobalSapSystemConnectionOption) ServerOptionRegistry.getInstance()
				.getServerOption("sap.abap.global",
						GlobalSapSystemConnectionOption.class, serverOptionIndex);

		// Base location of the configuration, used for the identifier check and in error messages.
		File repositoryLocation = AbapRepositoryUtil.buildRepositoryLocation(getConfigurationId(), serverOptionIndex);

		updateMode = this.getTriggerMode();
		// Ensure that first execution of trigger creates the ABAP repository
		if (!AbapRepositoryUtil.repositoryIdentifierExists(repositoryLocation)) {
			updateMode = EUpdateMode.INITIAL;
		}

		// The INITIAL check above runs before this constructor, which gets or creates the
		// repository identifier; clearTestCoverage is handed over as the updater's isAllDelta.
		repositoryUpdater = new AbapRepositoryUpdater(getConfigurationId(), abapSystemDescription.enableArchive,
				abapSystemDescription.clearTestCoverage, serverOptionIndex, globalStorageSystem, getLogger());

		this.executeSyncAndUpdate(repositoryLocation);
	}

	/** Based on the config decide how to update the data. */
	private void executeSyncAndUpdate(File repositoryLocation) throws StorageException {
		// Disabled automatic updates? Just update from local zip files
		if (!this.abapSystemDescription.fetchFromSapSystem) {
			try {
				this.repositoryUpdater.updateRepository(updateMode);
			} catch (GitBridgeException e) {
				throw createIdentifiableException(
						"Unable to update ABAP repository at '" + repositoryLocation + "'.", e);
			}
			return;
		}

		// Only FULL mode is scheduled asynchronously; other modes such as INITIAL or INCREMENT run
		// synchronously even when the flag is set.
		if (this.abapSystemDescription.executeFullSynchronizationAsynchronously && updateMode == EUpdateMode.FULL) {
			executeAsynchronousExportScheduling();
		} else {
			try {
				this.executeSynchronousUpdate();
			} catch (GitBridgeException e) {
				// Outdated coverage triggers no retry; if the restart is initiated the job ends
				// normally after a warning.
				if(e.getCause() instanceof OutdatedCoverageException){
					tryRestartScov(e);
				} else {
					// If the incremental update fails, retry with a recovery export from the SAP system.
					if (updateMode == EUpdateMode.INCREMENT) {
						// Only INCREMENT gets a recovery attempt; INITIAL, FULL or RECOVERY
						// failures fail the job.
						retryWithRecoveryExport(repositoryLocation, e);
					} else {
						throw createIdentifiableException(
								"Unable to synchronize ABAP repository at '" + repositoryLocation + "' with full update.",
								e);
					}

				}
			}
		}
	}

	/**
	 * A successful restart request only logs its status message; a RepositoryException during the
	 * restart fails the job, and the original GitBridgeException becomes the cause of that
	 * failure.
	 */
	private void tryRestartScov(GitBridgeException e) throws StorageException {
		try {
			AbapScovRestarter restarter = new AbapScovRestarter(this.getConfigurationId(), abapSystemDescription,
					accountportalConnectionOption);
			AbapScovRestarter.ScovRestartResponse response = restarter.restartScov();
			this.getLogger().warn("Coverage data from SAP connector '" + this.getConfigurationId()
					+ "' is outdated. " + response.statusMessage);
		} catch (RepositoryException r) {
			// Fail the job if the restart cannot be initiated
			throw createIdentifiableException("Coverage data from SAP connector '" + this.getConfigurationId()
					+ "' is outdated. Initiating SCOV restart failed.", e);
		}
	}

	/**
	 * Nothing is imported in this run; the export is queued on the ABAP system.
	 */
	private void executeAsynchronousExportScheduling() throws StorageException {
		AsynchrounousAbapExportScheduler exportScheduler = new AsynchrounousAbapExportScheduler(getConfigurationId(),
				abapSystemDescription, accountportalConnectionOption, repositoryUpdater.getExportHistoryId());
		try {
			String functionUnitId = exportScheduler.queueExportJob();
			// The returned unit id is recorded in the global asynchronous export index together
			// with the configuration id.
			asynchronousAbapExportIndex.addScheduledAsynchronousAbapExport(functionUnitId, getConfigurationId());
			getLogger()
					.info("Scheduled background execution of ABAP export under unit id " + functionUnitId);
		} catch (RepositoryException e) {
			throw createIdentifiableException(
					"Error during scheduling of ABAP exporter for system " + this.jobDescriptor.getParameter(), e);
		}
	}

	/** Fetches an update from the ABAP system and imports the returned content. */
	private void executeSynchronousUpdate() throws StorageException, GitBridgeException {
		// A null result means the system returned an empty export and nothing was written.
		CanonicalFile zipFile = fetchUpdateFromSapSystem(repositoryUpdater, this.accountportalConnectionOption);
		if (zipFile == null) {
			this.getLogger().info("No ABAP code changes to update.");
		} else {
			// Imports every ZIP staged in the working directory, not only the one just fetched.
			this.repositoryUpdater.updateRepository(this.updateMode);
		}
	}

	/** Perform the synchronous export. Write result a zip file into working directory. */
	private CanonicalFile fetchUpdateFromSapSystem(AbapRepositoryUpdater repositoryUpdater,
			GlobalSapSystemConnectionOption accountportalConnectionOption) throws StorageException {
		byte[] zipContent;
		try {
			SynchronousAbapExportRetriever sourceExtractor = new SynchronousAbapExportRetriever(getConfigurationId(),
					abapSystemDescription, accountportalConnectionOption, repositoryUpdater.getExportHistoryId(),
					this.updateMode);
			zipContent = sourceExtractor.getZipContent();
		} catch (RepositoryException e) {
			throw createIdentifiableException(
					"Error during fetching ABAP source code for system " + this.jobDescriptor.getParameter(), e);
		}

		// SAP System didn't return any data - probably because nothing has changed in system
		if (zipContent == null || zipContent.length == 0) {
			return null;
		}

		// The current update mode goes into the file name, so a recovery export is named
		// differently from the failed incremental one.
		return repositoryUpdater.saveWorkingFile(zipContent, this.updateMode);
	}

	/** Incremental update failed. Archive the oldest ZIP file and request all changed ABAP code again. */
	private void retryWithRecoveryExport(File repositoryLocation, GitBridgeException e)
			throws StorageException {
		// Switch to recovery update mode to synchronize repository
		this.updateMode = EUpdateMode.RECOVERY;
		try {
			getLogger().warn("Error during incremental update of ABAP repository at '" + repositoryLocation
					+ "'. Trying to synchronoize repository by requesting a full update.", e);
			// Archiving or deleting the oldest staged ZIP first keeps the recovery import from
			// reading it again. Only one retry is made. A second GitBridgeException fails the job,
			// even one caused by outdated coverage.
			this.repositoryUpdater.archiveOldestZip();
			this.executeSynchronousUpdate();
		} catch (GitBridgeException eRetry) {
			throw createIdentifiableException(
					"Unable to synchronize ABAP repository at '" + repositoryLocation + "' with recovery update.",
					eRetry);
		}
	}

	String getConfigurationId() {
		// The configuration id is the selector part of the option name and selector parsed from
		// the job parameter.
		return OptionRegistryBase.extractOptionNameAndSelector(jobDescriptor.getParameter()).getSecond();
	}

	private String prependConfigurationId(Object message) {
		return getConfigurationId() + ": " + message;
	}

	private StorageException createIdentifiableException(String message, Throwable cause) {
		return new StorageException(this.prependConfigurationId(message), cause);
	}

	/** Returns the repository updater. */
	AbapRepositoryUpdater getRepositoryUpdater() {
		return repositoryUpdater;
	}
}
