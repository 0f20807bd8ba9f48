package com.melnevo.index.repository.sap.abapsystem;

import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.gitbridge.abap.AbapGitImporter;
import com.melnevo.index.gitbridge.abap.AbapGitImporterUtils;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Optional;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.errors.LockFailedException;

/**
 * Synchronizes an ABAP code repository.
 */
public class AbapRepositoryUpdater {

	/** Directory in which the export ZIPs are stored before they are imported */
	private static final String WORKING_DIR = "working";

	/** Directory for the Git repository that contains the ABAP sources */
	private static final String GIT_DIR = "git";

	/**
	 * The name of the account credentials that correspond to the SAP user
	 * Melnevo uses to connect to the SAP system.
	 */
	private static final String ABAP_REPOSTIRY_ACCOUNT_CREDENTIALS = "ABAP Repositories";

	/**
	 * The directory where all ZIP source files are stored for later reference
	 * (depending on the {@link #isArchiveEnabled} option).
	 */
	private static final String ARCHIVE_DIR = "archive";

	/** Format to be used for ZIP file names. */
	/* package */ static final String FILENAME_FORMAT = "abap_export_%s_%s_%s.zip";

	/** The configuration where the option belongs to */
	private final String configurationId;

	/** The server-wide option index */
	private final ServerOptionIndex serverOptionIndex;

	/** Index of registered external account credentials */
	private final ExternalCredentialsIndex externalCredentialsIndex;

	/**
	 * If <code>true</code> all ZIPs that contain changes since the last import
	 * are archived in the archive directory.
	 * <p>
	 * If <code>false</code> all ZIPs are deleted from the work directory after
	 * the import.
	 */
	private final boolean isArchiveEnabled;

	/**
	 * If <code>true</code> the users want to store the complete set of ABAP
	 * coverage data
	 */
	private final boolean isAllDelta;

	/** Logger to write the synchronization log to */
	private final ILogger logger;

	/**
	 * The id of all exports that used this repository identifier as parameter.
	 */
	private final String exportHistoryId;

	/** Creates the updater. */
	public AbapRepositoryUpdater(String configurationId, boolean isArchiveEnabled, boolean isAllDelta,
			ServerOptionIndex serverOptionIndex, SchemaAwareStorageSystem globalStroageSystem, ILogger logger)
			throws StorageException {

		// configurationId and serverOptionIndex must be assigned before buildRepositoryLocation is
		// called below, because it reads both fields.
		this.configurationId = configurationId;
		this.serverOptionIndex = serverOptionIndex;
		this.isArchiveEnabled = isArchiveEnabled;
		this.isAllDelta = isAllDelta;
		this.externalCredentialsIndex = globalStroageSystem
				.openGlobalIndex(ExternalCredentialsIndex.class, null);
		// Gets or creates the identifier under the repository root (empty sub path), so
		// constructing an updater may create it as a side effect.
		exportHistoryId = AbapRepositoryUtil
				.getOrCreateRepositoryIdentifier(buildRepositoryLocation(""), configurationId);
		this.logger = logger;
	}

	/**
	 * Synchronize the repository with all ZIPs in the repository's work
	 * directory. Archives them after they have been integrated.
	 * 
	 * @param updateMode
	 *            define if the repository should be updated as part of the
	 *            current full synchronization (either of an ad hoc, automatic,
	 *            or recovery run), or if it was part of the incremental update.
	 *            This defines if an ZIP is archived if the content of the
	 *            update did not affect the content of the repository.
	 */
	public void updateRepository(EUpdateMode updateMode) throws StorageException, GitBridgeException {
		CanonicalFile repositoryLocation = buildRepositoryLocation(GIT_DIR);
		// Checked before the importer is opened, so the flag reflects the state before this
		// update.
		boolean isNewRepository = !repositoryLocation.exists();
		try (AbapGitImporter abapGitImporter = new AbapGitImporter(repositoryLocation, "nomail.com", 180, isAllDelta,
				logger)) {

			CanonicalFile workingDir = buildRepositoryLocation(WORKING_DIR);
			// The working directory may not exist yet.
			FileSystemUtils.ensureDirectoryExists(workingDir);

			// Each ZIP is archived or deleted right after its import. Either way it leaves the
			// working directory and is not imported again on a later run.
			for (CanonicalFile zipFile : AbapGitImporterUtils.getSortedExportZips(workingDir)) {
				boolean modified = abapGitImporter.updateRepository(zipFile);
				archiveOrDeleteZipFile(zipFile, modified, updateMode.archiveUnmodifiedExports);
			}
		} catch (JGitInternalException e) {
			// A lock failure is only logged. The method still returns normally and still reaches
			// the credentials step below, and any ZIPs not yet processed stay in the working
			// directory.
			if (e.getCause() instanceof LockFailedException) {
				logger.warn("Can't perform update of ABAP sources for SAP system configuration " + this.configurationId
						+ " since the Git repository at " + repositoryLocation
						+ " is currently locked. The most likely reason is a second active instance of Melnevo which "
						+ "is accessing the same Git repository location. You may consider to configure the SAP system "
						+ "connection only in one instance or use seperate working directories in for the two "
						+ "Melnevo instances.", e);
			} else {
				throw createIdentifiableException(
						"Unexpected interal JGit error when updating Git repository for ABAP sources.", e);
			}
		} catch (IOException e) {
			throw new GitBridgeException(e);
		}

		// Only done when this run created the repository, and only if no entry exists under the
		// fixed credentials name. That one name is shared by every configuration.
		if (isNewRepository && !isAbapAccountCredentialsExisting()) {
			generateAccountCredentials(repositoryLocation);
		}
	}

	/** Stores a ZIP file as zip file in a working directory */
	public CanonicalFile saveWorkingFile(byte[] zipContent, EUpdateMode updateMode) throws StorageException {
		CanonicalFile zipFile = null;
		String fileName = AbapRepositoryUtil.createZipFileName(updateMode, this.exportHistoryId, LocalDateTime.now());
		try {
			zipFile = new CanonicalFile(buildRepositoryLocation(WORKING_DIR), fileName);
			FileSystemUtils.writeFileBinary(zipFile, zipContent);
			return zipFile;
		} catch (StorageException | IOException e) {
			throw createIdentifiableException("Unable to write temporary Zip file " + fileName, e);
		}
	}

	/**
	 * For example, configuration "c1" and message "failed" give "c1: failed".
	 */
	private String prependConfigurationId(String message) {
		return this.configurationId + ": " + message;
	}

	private StorageException createIdentifiableException(String message, Throwable cause) {
		return new StorageException(prependConfigurationId(message), cause);
	}

	private CanonicalFile buildRepositoryLocation(String subPath) throws StorageException {
		return AbapRepositoryUtil.buildRepositoryLocation(this.configurationId, subPath, this.serverOptionIndex);
	}

	/**
	 * Archive or delete ZIP files based on whether they have caused a
	 * modification in the repository or not.
	 * 
	 * @param zipFile
	 *            the zip file that is processed
	 * @param modified
	 *            <code>true</code> if this zip file did cause a modification
	 *            during the repository update.
	 * @param archiveUnmodifiedExports
	 *            defines if an export that did not cause a modification in the
	 *            repository update are a) archived independently of the
	 *            {@link AbapRepositoryUpdater#isArchiveEnabled} setting, or b)
	 *            completely omitted (=the file is deleted)
	 * 
	 */
	private void archiveOrDeleteZipFile(CanonicalFile zipFile, boolean modified, boolean archiveUnmodifiedExports)
			throws StorageException {
		// The modified flag is passed on so the archive can tell changing and non-changing exports
		// apart.
		if (shouldBeArchived(modified, archiveUnmodifiedExports)) {
			try {
				AbapGitImporterUtils.archiveAbapZip(zipFile, modified,
						buildRepositoryLocation(AbapRepositoryUpdater.ARCHIVE_DIR));
			} catch (GitBridgeException e) {
				throw createIdentifiableException("Unable to archive processed file " + zipFile.getName(), e);
			}
		} else {
			try {
				FileSystemUtils.deleteFile(zipFile);
			} catch (IOException e) {
				throw createIdentifiableException("Unable to delete processed file " + zipFile.getName(), e);
			}
		}
	}

	/**
	 * Archives the first ZIP of the working directory in the sort order of the
	 * export ZIPs.
	 */
	protected void archiveOldestZip() throws StorageException {
		try {
			// An empty working directory leaves nothing to archive. Passing true for both flags
			// archives the ZIP whenever archiving is enabled; otherwise it is deleted.
			Optional<CanonicalFile> oldestZip = AbapGitImporterUtils
					.getSortedExportZips(buildRepositoryLocation(AbapRepositoryUpdater.WORKING_DIR)).stream()
					.findFirst();
			if (oldestZip.isPresent()) {
				archiveOrDeleteZipFile(oldestZip.get(), true, true);
			}
		} catch (IOException e) {
			throw new StorageException("Could not archive oldest zip from working directory", e);
		}
	}

	/**
	 * Returns <code>true</code> in case ABAP Repository account credentials are
	 * available in the {@link #externalCredentialsIndex credentials index}.
	 */
	private boolean isAbapAccountCredentialsExisting() throws StorageException {
		return externalCredentialsIndex.getExternalCredentials(ABAP_REPOSTIRY_ACCOUNT_CREDENTIALS) != null;
	}

	/**
	 * Registers account credentials for the repository location with a special
	 * display name in the {@link #externalCredentialsIndex}.
	 */
	private void generateAccountCredentials(CanonicalFile repositoryLocation) throws StorageException {
		// The directory two levels above the Git repository location.
		CanonicalFile sapAbapSytemDir = repositoryLocation.getParentFile().getParentFile();

		ExternalCredentials externalCredentials = new ExternalCredentials(ABAP_REPOSTIRY_ACCOUNT_CREDENTIALS,
				sapAbapSytemDir.toPath().toUri().toString());
		externalCredentialsIndex.setExternalCredentials(externalCredentials);
	}

	/**
	 * Returns if an update of a zip file should be archived or deleted.
	 * 
	 * @param modified
	 *            <code>true</code> in case the content of the zip file did
	 *            cause a modification.
	 * @param archiveUnmodifiedExports
	 *            if an export that did not cause a modification in the
	 *            repository update are a) archived independently of the
	 *            {@link AbapRepositoryUpdater#isArchiveEnabled} setting, or b)
	 *            completely omitted (=the file is deleted)
	 * @return <code>true</code> if the zip should be archived, else it should
	 *         be deleted.
	 */
	private boolean shouldBeArchived(boolean modified, boolean archiveUnmodifiedExports) {
		// Disabled archiving always deletes. When enabled, unmodified exports are archived only if
		// archiveUnmodifiedExports is set; modified ones are always archived.
		if (!isArchiveEnabled) {
			// user wants to archive no files.
			return false;
		}
		if (archiveUnmodifiedExports) {
			return true;
		}
		return modified;
	}

	/** @return Returns the identfier of this updater */
	public String getExportHistoryId() {
		return exportHistoryId;
	}

}
