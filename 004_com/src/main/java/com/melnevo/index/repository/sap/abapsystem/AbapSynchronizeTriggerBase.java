package com.melnevo.index.repository.sap.abapsystem;

import com.melnevo.index.gitbridge.GitBridgeException;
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

/**
 * Base class for periodic triggering of ABAP data repository synchronization.
 */
public abstract class AbapSynchronizeTriggerBase extends OptionScheduledTriggerBase {

	/**
	 * Logger that prefixes all messages with the configuration ID and delegates
	 * to the logger of the base class.
	 */
	private class AbapConfigurationLogger implements ILogger {

		@Override
		public void debug(Object message) {
			// Uses super.getLogger() because getLogger() in this class returns this logger;
			// calling it here would recurse without end.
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

	/** The system details of the triggering option. */
	private AbapSystemDescription abapSystemDescription;

	/** Options to connect to SAP system */
	private GlobalSapSystemConnectionOption globalSapConnectionOption;

	/** Server option index */
	private ServerOptionIndex serverOptionIndex;

	/** Index of scheduled asynchronous ABAP exports */
	private AsynchronousAbapExportIndex asynchronousAbapExportIndex;

	/** Updater that processes the local ZIP archives */
	private AbapRepositoryUpdater repositoryUpdater;

	/** The update mode of the current execution. */
	private EUpdateMode updateMode;

	/**
	 * Every message logged through this trigger is prefixed with the configuration ID of the
	 * current job parameter.
	 */
	private final ILogger abapConfigurationLogger = new AbapConfigurationLogger();

	/** Returns the configuration specific update mode of this trigger. */
	protected abstract EUpdateMode getTriggerMode();

	@Override
	public ILogger getLogger() {
		return abapConfigurationLogger;
	}

	@Override
	public void execute() throws StorageException {
		SchemaAwareStorageSystem globalStroageSystem = IndexUtils.getGlobalPartition(rootStorageSystemProvider);
		// In shadow mode nothing is read from the SAP system and the repository is left untouched.
		if (ShadowModeOption.isShadowModeEnabled(globalStroageSystem)) {
			return;
		}

		// These fields are reassigned on every execution, so state from an earlier run is not
		// reused.
		abapSystemDescription = getTriggeringOption(AbapSystemDescription.class);
		serverOptionIndex = globalStroageSystem.openGlobalIndex(ServerOptionIndex.class, null);
		asynchronousAbapExportIndex = globalStroageSystem
				.openGlobalIndex(AsynchronousAbapExportIndex.class, null);
		globalSapConnectionOption = ServerOptionRegistry.getInstance()
				.getServerOption("sap.abap.global", GlobalSapSystemConnectionOption.class, serverOptionIndex);
		File repositoryLocation = AbapRepositoryUtil.buildRepositoryLocation(getConfigurationId(), serverOptionIndex);

		this.updateMode = getTriggerMode();
		// This check has to come before the updater is constructed below, because that constructor
		// gets or creates the repository identifier. A missing identifier forces INITIAL whatever
		// mode the subclass returns.
		if (!AbapRepositoryUtil.repositoryIdentifierExists(repositoryLocation)) {
			// Repository was not initialized, yet. Selecting the
			// correct trigger mode.
			this.updateMode = EUpdateMode.INITIAL;
		}

		this.repositoryUpdater = new AbapRepositoryUpdater(getConfigurationId(), abapSystemDescription.enableArchive,
				abapSystemDescription.clearTestCoverage, serverOptionIndex, globalStroageSystem, getLogger());

		executeSyncAndUpdate(repositoryLocation);
	}

	private void executeSyncAndUpdate(File repositoryLocation) throws StorageException {
		// Without fetching, only ZIPs already in the working directory are imported. Import errors
		// are thrown directly and never lead to a recovery attempt.
		if (!abapSystemDescription.fetchFromSapSystem) {
			// Local data only...
			try {
				repositoryUpdater.updateRepository(updateMode);
			} catch (GitBridgeException e) {
				throw createIdentifiableException(
						"Unable to update ABAP repository at '" + repositoryLocation + "'.", e);
			}
			return;
		}

		// Only FULL runs can be scheduled asynchronously. INITIAL, INCREMENT and RECOVERY always
		// run synchronously.
		if (abapSystemDescription.executeFullSynchronizationAsynchronously && updateMode == EUpdateMode.FULL) {
			// Schedule the export job asynchronously.
			executeAsynchronousExportScheduling();
		} else {
			// Synchronous trigger mode. (Incremental updates are not supported
			// async.)
			try {
				executeSynchronousUpdate();
			} catch (GitBridgeException e) {
				// git integration problems => re-execute recovery
				if (updateMode == EUpdateMode.INCREMENT) {
					retryWithRecoveryExport(repositoryLocation, e);
				} else {
					throw createIdentifiableException("Unable to synchronize ABAP repository at '" + repositoryLocation
							+ "' with full update.", e);
				}
			}
		}
	}

	/**
	 * Schedules the export job of data from the SAP system to the local disk.
	 */
	private void executeAsynchronousExportScheduling() throws StorageException {
		AsynchrounousAbapExportScheduler exportScheduler = new AsynchrounousAbapExportScheduler(getConfigurationId(),
				abapSystemDescription, globalSapConnectionOption, repositoryUpdater.getExportHistoryId());
		try {
			String functionUnitId = exportScheduler.queueExportJob();
			asynchronousAbapExportIndex.addScheduledAsynchronousAbapExport(functionUnitId, getConfigurationId());
			getLogger().info("Scheduled background execution of ABAP export under unit id " + functionUnitId);
		} catch (RepositoryException e) {
			throw createIdentifiableException(
					"Error during scheduling of ABAP exporter for system " + jobDescriptor.getParameter(), e);
		}
	}

	/**
	 * Executes the complete synchronization coupling the extraction process and
	 * integration process synchronously. In case the integration causes errors
	 * a {@link GitBridgeException} is thrown.
	 */
	private void executeSynchronousUpdate() throws StorageException, GitBridgeException {
		// Execute fetch
		CanonicalFile zipFile = fetchUpdateFromSapSystem(repositoryUpdater, globalSapConnectionOption);
		// With no export, ZIPs already in the working directory are not imported in this run.
		if (zipFile == null) {
			getLogger().info("No ABAP code changes to update.");
		} else {
			// Execute local update
			repositoryUpdater.updateRepository(updateMode);
		}
	}

	/**
	 * Sends a request to the SAP system and stores the retrieved data in the
	 * working directory.
	 * 
	 * @param repositoryUpdater
	 *            the updater used to store the retrieved data
	 * @param globalSapConnectionOption
	 *            the options for the global SAP connection
	 * @return the stored ZIP file or <code>null</code> if no data was
	 *         retrieved.
	 */
	private CanonicalFile fetchUpdateFromSapSystem(AbapRepositoryUpdater repositoryUpdater,
			GlobalSapSystemConnectionOption globalSapConnectionOption) throws StorageException {
		byte[] zipContent;
		try {
			SynchronousAbapExportRetriever sourceExtractor = new SynchronousAbapExportRetriever(getConfigurationId(),
					abapSystemDescription, globalSapConnectionOption, repositoryUpdater.getExportHistoryId(),
					updateMode);
			zipContent = sourceExtractor.getZipContent();
		} catch (RepositoryException e) {
			throw createIdentifiableException(
					"Error during fetching ABAP source code for system " + jobDescriptor.getParameter(), e);
		}

		// A null result and a zero-length result both mean there are no changes, so no file is
		// written.
		if (zipContent == null || zipContent.length == 0) {
			return null;
		}

		// Store the export in the working directory
		return repositoryUpdater.saveWorkingFile(zipContent, updateMode);
	}

	/**
	 * Executed in case an incremental update did fail. We then recover by
	 * archiving the oldest zip in the working directory and synchronously
	 * retrieving a full export from the system.
	 */
	private void retryWithRecoveryExport(File repositoryLocation, GitBridgeException e) throws StorageException {
		// Set before fetching so the retriever and the stored file name both use recovery mode.
		// The field stays RECOVERY until the next execute resets it.
		updateMode = EUpdateMode.RECOVERY;
		try {
			getLogger().warn("Error during incremental update of ABAP repository at '" + repositoryLocation
					+ "'. Trying to synchronoize repository by requesting a full update.", e);
			// Archiving (or deleting) the oldest ZIP takes it out of the import sequence before
			// the full export is fetched. Only one recovery attempt is made.
			repositoryUpdater.archiveOldestZip();
			executeSynchronousUpdate();
		} catch (GitBridgeException eRetry) {
			throw createIdentifiableException(
					"Unable to synchronize ABAP repository at '" + repositoryLocation + "' with recovery update.",
					eRetry);
		}
	}

	/** @return the configuration ID contained in the trigger job parameter */
	String getConfigurationId() {
		// The job parameter holds an option name and a selector; the selector is the configuration
		// ID.
		return OptionRegistryBase.extractOptionNameAndSelector(jobDescriptor.getParameter()).getSecond();
	}

	private String prependConfigurationId(Object message) {
		return getConfigurationId() + ": " + message;
	}

	private StorageException createIdentifiableException(String message, Throwable cause) {
		return new StorageException(prependConfigurationId(message), cause);
	}

	/** @return the {@link #repositoryUpdater} */
	/* package */ AbapRepositoryUpdater getRepositoryUpdater() {
		return repositoryUpdater;
	}

}
