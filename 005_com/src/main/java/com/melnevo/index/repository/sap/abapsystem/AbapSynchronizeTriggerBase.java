package com.melnevo.index.repository.sap.abapsystem;

import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.gitbridge.abap.AbapGitImporter;
import com.melnevo.index.gitbridge.abap.AbapGitImporterUtils;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase;
import org.solmerio.engine.index.option.OptionRegistryBase;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.errors.LockFailedException;

/**
 * Base class for triggers that perform the update of an AbapSystemLoader
 * repository.
 * <p>
 * Starts a connection to the SAP Abap system and downloads a zipfile containing
 * a repository dump, which is imported into a local Git repository.
 * <p>
 * If the trigger is executed with full synchronization set to false a fall back
 * to a full synchronization takes place if the incremental update fails.
 */
public abstract class AbapSynchronizeTriggerBase extends OptionScheduledTriggerBase {

	/**
	 * Includes milliseconds, so two exports started within the same second still get different
	 * file names.
	 */
	private static final DateTimeFormatter ZIP_TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmssSSS");
	/**
	 * The placeholders are, in order, the export history id, the timestamp, and "full" or "incr".
	 */
	private static final String FILENAME_FORMAT = "abap_export_%s_%s_%s.zip";

	private static final String WORKING_DIR = "working";
	private static final String GIT_DIR = "git";
	private static final String ARCHIVE_DIR = "archive";

	/**
	 * Retrieved {@link AbapSystemDescription} descriptor for the current job (set
	 * up during execution).
	 */
	private AbapSystemDescription abapSystemDescription;

	/**
	 * Identifier that identifies the history of an export repository uniquely.
	 */
	private String exportHistoryId;

	/** Synchronization mode of the update currently being executed. */
	private boolean currentFullSynchronization;

	/** Determines if a full or an incremental synchronization takes place. */
	protected abstract boolean isFullSynchronization();

	/**
	 * This method executes and coordinates the following steps:
	 *
	 * <ol>
	 * <li><b>Get source code</b> from SAP by calling the SolmeRio Export report. The
	 * report runs on the SAP server and returns the source code as a ZIP-compressed
	 * byte array
	 * <li><b>Unpack ZIP</b> to the SolmeRio working directory, so that all source and
	 * configuration files are written as plain text files to the filesystem
	 * <li><b>Create Git repository</b>. Create a formal Git repository and a
	 * corresponding Git working copy for further processing and access by SolmeRio
	 * and SolmeRio users
	 * <li><b>Fill repository</b> with all files from the unpacked ZIP file
	 * <li><b>Archive and cleanup</b>. Move the ZIP file to the SolmeRio archive
	 * folders and clean up other temporary and intermediate files
	 * </ol>
	 */
	@Override
	public void execute() throws StorageException {
		// These fields are overwritten on every run and read by the helpers below, so they must be
		// set before executeUpdate.
		abapSystemDescription = getTriggeringOption(AbapSystemDescription.class);
		// The empty sub path yields the repository root for this configuration, from which the
		// history id is derived.
		exportHistoryId = RepositoryIdentifierUtil.getRepositoryIdentifier(buildRepositoryLocation(""),
				getConfigurationId());
		try {
			executeUpdate(isFullSynchronization());
		} catch (GitBridgeException e) {
			// Only an incremental run gets a fallback; a failing full run is rethrown at once.
			if (!isFullSynchronization()) {
				try {
					getLogger().warn("Error during incremental update of ABAP repository at '" //
							+ buildRepositoryLocation("") //
							+ "'. Trying to synchronoize repoisotry by requesting a full update.", //
							e);
					// If this retry also fails, its exception replaces the original, which then
					// survives only in the warning log.
					executeUpdate(true);
					// Without this return, a successful retry would still fall through to the
					// StorageException below.
					return;
				} catch (GitBridgeException eRetry) {
					e = eRetry;
				}
			}
			throw new StorageException("Unable to synchronize ABAP repository at '" //
					+ buildRepositoryLocation("") //
					+ "' with full update.", e);
		}
	}

	/**
	 * Does the update including error handling.
	 */
	private void executeUpdate(boolean doFullSynchronization) throws StorageException, GitBridgeException {
		currentFullSynchronization = doFullSynchronization;
		// A null file means there is nothing to import, so neither the Git import nor archiving
		// runs.
		CanonicalFile zipFile = fetchUpdateFromSapSystem(doFullSynchronization);
		/* if no new source zip is retrieved from the system, stop processing */
		if (zipFile == null) {
			getLogger().info("No ABAP code changes to update.");
		} else {
			updateRepository(zipFile);
		}
	}

	/**
	 * 1) Get source code from SAP by calling the SolmeRio Export report The report
	 * runs on the SAP server and returns the source code as a ZIP-compressed byte
	 * array 2) Write ZIP file to local filesystem.
	 *
	 * @return the location of the downloaded ZIP file or <code>null</code> if no
	 *         new source zip is retrieved from the system.
	 */
	private CanonicalFile fetchUpdateFromSapSystem(boolean fullSnychronization) throws StorageException {
		byte[] zipContent;
		try {
			// Receives the flag passed in, not isFullSynchronization(), so the fallback in execute
			// requests a full export.
			IncrementalAbapSourceRetriever sourceExtractor = new IncrementalAbapSourceRetriever(getConfigurationId(),
					abapSystemDescription, exportHistoryId, fullSnychronization);
			zipContent = sourceExtractor.getZipContent();
		} catch (RepositoryException e) {
			throw new StorageException(
					"Error during fetching ABAP source code for system " + jobDescriptor.getParameter(), e);
		}

		// Check if content is valid
		if (zipContent == null || zipContent.length == 0) {
			return null;
		}

		// Write to zipFile
		return saveWorkingFile(zipContent);
	}

	/**
	 * 3) Create Git repository. Create a formal Git repository by unpacking the ZIP
	 * to a working copy. 4) Fill repository. Commit all files of the unpacked ZIP
	 * to the Git repository and working copy.
	 */
	private void updateRepository(CanonicalFile zipFile) throws StorageException, GitBridgeException {
		CanonicalFile repositoryLocation = buildRepositoryLocation(GIT_DIR);
		boolean modified = false;
		try (AbapGitImporter abapGitImporter = new AbapGitImporter(repositoryLocation, //
				"nomail.com", // synchronization system keeps a local repository, the author is therefore
								// unknown
				180, // date difference to script runs on UTC, therefore we need a big clock window
				currentFullSynchronization)) {
			modified = abapGitImporter.updateRepository(zipFile);
			// Runs only after the import returned. If the import throws, the zip file stays in the
			// working directory.
			archiveOrDeleteZipFile(zipFile, modified);
		} catch (JGitInternalException e) {
			// A lock failure skips this run with a warning instead of failing the trigger. The zip
			// file is left in place.
			if (e.getCause() instanceof LockFailedException) {
				getLogger().warn(
						"Can't perform update of ABAP sources for SAP system configuration "
								+ getConfigurationId() + " since the Git repository at " + repositoryLocation
								+ " is currently locked. The most likely reason is a second active instance of"
								+ " Melnevo which is accessing the same Git repository location. You may consider to configure "
								+ "the SAP system connection only in one instance or use seperate working directories in for the two "
								+ "Melnevo instances.",
						e);
				return;
			}
			throw new StorageException("Unexpected interal JGit error when updating Git repository for ABAP sources.",
					e);
		}

		/*
		 * XXX If exceptions occurs during archivation git import is currently not
		 * rolled back, that is, the import is committed but the corresponding zip file
		 * is not moved.
		 */
	}

	/**
	 * 5) Archive and cleanup. Archive the ZIP file and clean up other temporary and
	 * intermediate files. Depending on the configuration the zip file may be
	 * archived or not.
	 */
	private void archiveOrDeleteZipFile(CanonicalFile zipFile, boolean modified) throws StorageException {
		// When archiving is disabled, the file is deleted whether or not the import changed
		// anything.
		if (abapSystemDescription.enableArchive) {
			try {
				AbapGitImporterUtils.archiveAbapZip(zipFile, modified, buildRepositoryLocation(ARCHIVE_DIR));
			} catch (GitBridgeException e) {
				throw new StorageException("Unable to archive processed file " + zipFile, e);
			}
		} else {
			try {
				FileSystemUtils.deleteFile(zipFile);
			} catch (IOException e) {
				throw new StorageException("Unable to delete processed file " + zipFile, e);
			}
		}
	}

	private CanonicalFile saveWorkingFile(byte[] zipContent) throws StorageException {
		CanonicalFile zipFile = null;
		String fileName = createZipFileName(isFullSynchronization(), exportHistoryId, LocalDateTime.now());
		try {
			zipFile = new CanonicalFile(buildRepositoryLocation(WORKING_DIR), fileName);
			FileSystemUtils.writeFileBinary(zipFile, zipContent);
		} catch (StorageException | IOException e) {
			throw new StorageException("Unable to write temporary Zip file " + zipFile, e);
		}
		return zipFile;
	}

	/**
	 * Example: (true, "h1", t) gives "abap_export_h1_<t as yyyyMMdd-HHmmssSSS>_full.zip".
	 */
	static String createZipFileName(boolean isFullSync, String exportHistoryId, LocalDateTime time) {
		String suffix = "incr";
		if (isFullSync) {
			suffix = "full";
		}
		return String.format(FILENAME_FORMAT, exportHistoryId, ZIP_TIMESTAMP_FORMATTER.format(time), suffix);
	}

	/**
	 * Resolves to <working dir>/sap.abap.system/<configuration id>/<subPath>, for example
	 * ".../sap.abap.system/<id>/git" for GIT_DIR.
	 */
	private CanonicalFile buildRepositoryLocation(String subPath) throws StorageException {
		String repositoryPathname = getWorkingDirectory() //
				+ "/" //
				+ AbapSystemDescription.OPTION_NAME //
				+ "/" //
				+ getConfigurationId() //
				+ "/" //
				+ subPath;

		try {
			return new CanonicalFile(repositoryPathname);
		} catch (IOException e) {
			throw new StorageException("Can not access repository location at '" + repositoryPathname + "'", e);
		}
	}

	/**
	 * <p>
	 * The working directory is the directory where repositories are located. It is
	 * configurable per Melnevo instance.
	 * </p>
	 *
	 * @see MelnevoWorkingDirectoryOption
	 */
	private String getWorkingDirectory() throws StorageException {
		String workingDirectory = MelnevoWorkingDirectoryOption.getWorkingDirectory(rootStorageSystem, null);
		if (workingDirectory == null) {
			throw new StorageException("No working directory configured. Please configure one under Admin > Settings");
		}
		return workingDirectory;
	}

	/**
	 * The configuration ID identifies the ABAP repository uniquely within the
	 * working directory. Therefore the configuration IDs may never be edited and
	 * reused (!) across all SolmeRio instances that share the same working directory.
	 */
	private String getConfigurationId() {
		// The configuration id is the second element of the pair extracted from the job parameter.
		return OptionRegistryBase.extractOptionNameAndSelector(jobDescriptor.getParameter()).getSecond();
	}
}
