/*
 * Imports ZIP exports of ABAP code, staged in a per-configuration working directory, into a local
 * Git repository and then archives or deletes each processed ZIP. The constructor resolves the
 * export history id once. saveWorkingFile stages new exports in the working directory.
 * updateRepository then feeds every staged ZIP, in the order AbapGitImporterUtils sorts them, to a
 * single AbapGitImporter. When the Git directory did not exist at the start of that call, a
 * credentials entry is registered if none exists yet. Failures become StorageException with the
 * configuration id prefixed, apart from I/O failures in updateRepository, which become
 * GitBridgeException.
 */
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
 * Create/update a Git repository with code provided in a ZIP file.
 */
public class AbapRepositoryUpdater {

	/**
	 * Name for subdirectory for staging zip files for reprocessing
	 */
	private static final String WORKING_DIR = "working";

	/**
	 * Name for the Git repository directory
	 */
	private static final String GIT_DIR = "git";

	/**
	 * Alias for ABAP repository account credentials
	 */
	private static final String ABAP_REPOSTIRY_ACCOUNT_CREDENTIALS = "ABAP Repositories";
	/**
	 * Name for subdirectory with filesystem-archived version of processed ZIP files
	 */
	private static final String ARCHIVE_DIR = "archive";
	/** Format for ZIP file names. */
	static final String FILENAME_FORMAT = "abap_export_%s_%s_%s.zip";

	/**
	 * Selects the directories through AbapRepositoryUtil and prefixes every exception message
	 * built by createIdentifiableException.
	 */
	private final String configurationId;
	private final ServerOptionIndex serverOptionIndex;
	private final ExternalCredentialsIndex externalCredentialsIndex;
	/**
	 * When false, every processed ZIP is deleted, whatever its modification state or update mode.
	 */
	private final boolean isArchiveEnabled;
	/**
	 * Passed unchanged to each AbapGitImporter; the trigger supplies its clearTestCoverage setting
	 * here.
	 */
	private final boolean isAllDelta;
	private final ILogger logger;
	/**
	 * Resolved once in the constructor and then reused in working file names and by callers via
	 * getExportHistoryId.
	 */
	private final String exportHistoryId;

	public AbapRepositoryUpdater(String configurationId, boolean isArchiveEnabled, boolean isAllDelta,
			ServerOptionIndex optionIndex, SchemaAwareStorageSystem globalStroageSystem, ILogger logger)
			throws StorageException {
		this.configurationId = configurationId;
		this.serverOptionIndex = optionIndex;
		this.isArchiveEnabled = isArchiveEnabled;
		this.isAllDelta = isAllDelta;
		this.externalCredentialsIndex = globalStroageSystem.openGlobalIndex(ExternalCredentialsIndex.class, null);
		// An empty sub path gives the configuration's base directory, so the identifier is looked
		// up or created there rather than in the git, working or archive subdirectory.
		this.exportHistoryId = AbapRepositoryUtil.getOrCreateRepositoryIdentifier(buildRepositoryLocation(""),
				configurationId);
		this.logger = logger;
	}

	/**
	 * Creates the Git repository for ABAP source code if required, processes all pending ZIP files with exported ABAP code
	 * and updates the Git repository.
	 */
	public void updateRepository(EUpdateMode updateMode) throws StorageException, GitBridgeException {
		CanonicalFile repositoryLocation = buildRepositoryLocation(GIT_DIR);
		// Captured before the importer runs, so the credentials step at the end reacts to the
		// state at the start of this call.
		boolean isNewRepository = !repositoryLocation.exists();

		try (AbapGitImporter abapGitImporter = new AbapGitImporter(repositoryLocation, "nomail.com", 180,
				isAllDelta, logger)) {
			CanonicalFile workingDir = buildRepositoryLocation(WORKING_DIR);
			// Guarantees a directory to list even before any export has been saved.
			FileSystemUtils.ensureDirectoryExists(workingDir);
			// Each ZIP is archived or deleted right after its own import, before the next is read;
			// an exception on one ZIP stops the loop and leaves the later ZIPs staged.
			for (CanonicalFile zipFile : AbapGitImporterUtils.getSortedExportZips(workingDir)) {
				boolean modified = abapGitImporter.updateRepository(zipFile);
				// modified reports whether the import changed the repository; with archiving on,
				// unmodified exports are kept only if the update mode sets
				// archiveUnmodifiedExports.
				this.archiveOrDeleteZipFile(zipFile, modified, updateMode.archiveUnmodifiedExports);
			}
		} catch (JGitInternalException e) {
			// A locked Git directory (e.g. used by another Melnevo instance)
			// is only logged; all other internal JGit errors are rethrown
			if (e.getCause() instanceof LockFailedException) {
				// A lock failure ends the import with a warning instead of an exception, so
				// execution continues to the credentials step below.
				logger.warn("Can't perform update of ABAP sources for SAP system configuration " + this.configurationId
						+ " since the Git repository at " + repositoryLocation
						+ " is currently locked. The most likely reason is a second active instance of Melnevo which is "
						+ "accessing the same Git repository location. You may consider to configure the SAP system connection only "
						+ "in one instance or use separate working directories in for the two Melnevo instances.", e);
			} else {
				throw createIdentifiableException(
						"Unexpected internal JGit error when updating Git repository for ABAP sources.", e);
			}
		} catch (IOException e) {
			// I/O failures surface as GitBridgeException, unlike the StorageException used by the
			// other failure paths here.
			throw new GitBridgeException(e);
		}

		// Registration happens only for a repository that was absent before this call and only
		// when no entry under the alias exists, so an existing entry is not replaced.
		if (isNewRepository && !isAbapAccountCredentialsExisting()) {
			generateAccountCredentials(repositoryLocation);
		}
	}

	/**
	 * Write {@code zipContent} to a file in the {@link #WORKING_DIR}.
	 *
	 * @return a File representing the written zip file.
	 */
	public CanonicalFile saveWorkingFile(byte[] zipContent, EUpdateMode mode)
			throws StorageException {
		CanonicalFile zipFile = null;
		// Combines update mode, export history id and the current time through
		// AbapRepositoryUtil.createZipFileName.
		String fileName = AbapRepositoryUtil.createZipFileName(mode, exportHistoryId, LocalDateTime.now());
		try {
			// The file lands in the working directory, where the next updateRepository call
			// imports it together with any ZIPs still left there.
			zipFile = new CanonicalFile(this.buildRepositoryLocation(WORKING_DIR), fileName);
			FileSystemUtils.writeFileBinary(zipFile, zipContent);
			return zipFile;
		} catch (StorageException | IOException e) {
			throw createIdentifiableException("Unable to write temporary Zip file " + fileName, e);
		}
	}

	private String prependConfigurationId(String message) {
		return configurationId + ": " + message;
	}

	private StorageException createIdentifiableException(String message, Throwable cause) {
		return new StorageException(this.prependConfigurationId(message), cause);
	}

	private CanonicalFile buildRepositoryLocation(String subPath) throws StorageException {
		return AbapRepositoryUtil.buildRepositoryLocation(this.configurationId, subPath, this.serverOptionIndex);
	}

	private void archiveOrDeleteZipFile(CanonicalFile zipFile, boolean modified, boolean archiveUnmodifiedExports)
			throws StorageException {
		// Example: archiving enabled, modified false, archiveUnmodifiedExports false gives
		// shouldBeArchived false, so the ZIP is deleted.
		if (this.shouldBeArchived(modified, archiveUnmodifiedExports)) {
			try {
				// The modified flag is handed on so the archive step can tell changing and
				// unchanged exports apart.
				AbapGitImporterUtils.archiveAbapZip(zipFile, modified, this.buildRepositoryLocation(ARCHIVE_DIR));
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
	 * Takes the first ZIP of the sorted working directory listing and treats it as modified with
	 * archiving requested. It is therefore archived when archiving is enabled and deleted
	 * otherwise. An empty directory leaves nothing to do.
	 */
	protected void archiveOldestZip() throws StorageException {
		try {
			Optional<CanonicalFile> oldestZip = AbapGitImporterUtils
					.getSortedExportZips(buildRepositoryLocation(WORKING_DIR)).stream().findFirst();
			if(oldestZip.isPresent()) {
				archiveOrDeleteZipFile(oldestZip.get(), true, true);			}
		} catch (IOException e) {
			throw new StorageException("Could not archive oldest zip from working directory", e);
		}
	}

	private boolean isAbapAccountCredentialsExisting() throws StorageException {
		return this.externalCredentialsIndex.getExternalCredentials(ABAP_REPOSTIRY_ACCOUNT_CREDENTIALS) != null;
	}

	private void generateAccountCredentials(CanonicalFile repositoryLocation) throws StorageException {
		// Two levels above the git directory; that directory's file URI becomes the second
		// argument of the new ExternalCredentials.
		CanonicalFile sapAbapSytemDir = repositoryLocation.getParentFile().getParentFile();
		ExternalCredentials externalCredentials = new ExternalCredentials(ABAP_REPOSTIRY_ACCOUNT_CREDENTIALS,
				sapAbapSytemDir.toPath().toUri().toString());
		this.externalCredentialsIndex.setExternalCredentials(externalCredentials);
	}

	/**
	 * Returns true if zip file should be archived after update
	 */
	private boolean shouldBeArchived(boolean modified, boolean archiveUnmodifiedExports) {
		if (!this.isArchiveEnabled) {
			return false;
		}
		// With archiving enabled, a requested archive of unmodified exports wins; otherwise only
		// modified exports are kept.
		if (archiveUnmodifiedExports) {
			return true;
		}
		return modified;
	}

	public String getExportHistoryId() {
		return exportHistoryId;
	}
}
