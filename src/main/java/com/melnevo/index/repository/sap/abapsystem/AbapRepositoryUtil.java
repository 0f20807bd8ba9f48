package com.melnevo.index.repository.sap.abapsystem;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Locations and names of the local ABAP repository of an SAP system connection: it lives in
 * <code>&lt;working dir&gt;/sap.abap.system/&lt;configuration id&gt;</code>, which holds the identifier of its
 * export history, the ZIPs to import (working), the Git repository (git) and the archive.
 */
public class AbapRepositoryUtil {

	/** Name of the file holding the export history id in the repository root. */
	private static final String IDENTIFIER_FILE = "export_history.id";

	/** Formats the time in ZIP names; with milliseconds, so exports of one second get distinct names. */
	private static final DateTimeFormatter ZIP_TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmssSSS");

	/** Returns the root of the repository of the given configuration. */
	public static File buildRepositoryLocation(String configurationId, ServerOptionIndex serverOptionIndex)
			throws StorageException {
		return buildRepositoryLocation(configurationId, "", serverOptionIndex);
	}

	/** Returns the given sub path of the repository of the given configuration. */
	public static CanonicalFile buildRepositoryLocation(String configurationId, String subPath,
			ServerOptionIndex serverOptionIndex) throws StorageException {
		MelnevoWorkingDirectoryOption option = ServerOptionRegistry.getInstance().getServerOption(
				MelnevoWorkingDirectoryOption.OPTION_NAME, MelnevoWorkingDirectoryOption.class, serverOptionIndex);
		if (option == null || StringUtils.isEmpty(option.workingDirectory)) {
			throw new StorageException("No working directory configured. Please configure one under Admin > Settings");
		}
		String path = option.workingDirectory + "/" + AbapSystemDescription.OPTION_NAME + "/" + configurationId + "/"
				+ subPath;
		try {
			return new CanonicalFile(path);
		} catch (IOException e) {
			throw new StorageException("Can not access repository location at '" + path + "'", e);
		}
	}

	/** Returns whether the repository at the given root has an export history id. */
	public static boolean repositoryIdentifierExists(File repositoryLocation) {
		return new File(repositoryLocation, IDENTIFIER_FILE).isFile();
	}

	/**
	 * Returns the export history id of the repository at the given root; a new one (made of the configuration id
	 * and a random part) is created and stored if there is none.
	 */
	public static String getOrCreateRepositoryIdentifier(CanonicalFile repositoryLocation, String configurationId)
			throws StorageException {
		File identifierFile = new File(repositoryLocation, IDENTIFIER_FILE);
		try {
			if (identifierFile.isFile()) {
				return FileSystemUtils.readFile(identifierFile).trim();
			}
			String identifier = configurationId + "_" + UUID.randomUUID().toString().replace("-", "");
			FileSystemUtils.ensureParentDirectoryExists(identifierFile);
			FileSystemUtils.writeFile(identifierFile, identifier);
			return identifier;
		} catch (IOException e) {
			throw new StorageException("Cannot read or write the export history id at " + identifierFile, e);
		}
	}

	/**
	 * Returns the name of an export ZIP, e.g. <code>abap_export_&lt;id&gt;_20240102-030405006_full.zip</code>, so
	 * that the ZIPs of one history sort by their time.
	 */
	public static String createZipFileName(EUpdateMode updateMode, String exportHistoryId, LocalDateTime time) {
		return String.format(AbapRepositoryUpdater.FILENAME_FORMAT, exportHistoryId,
				ZIP_TIMESTAMP_FORMATTER.format(time), updateMode.name().toLowerCase());
	}
}
