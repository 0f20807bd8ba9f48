/*
 * Imports a backup archive file with global data included. It opens a buffered stream on the file
 * and imports it using the storage layer, specification loader, working directory and lock
 * provider it is given. A FAILURE status or an import exception is reported as an IOException.
 */
package com.melnevo.index.fileloaders;

import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.BackupImportOptions;
import com.melnevo.index.backup.read.BackupImportStatus;
import com.melnevo.index.backup.read.BackupReader;
import com.melnevo.index.backup.read.BackupReadingParameters;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.service.fileloader.IFileLoader;
import org.solmerio.lib.commons.logging.SimpleLogger;

/**
 * Processor for importing tsbackups.
 */
public class MelnevoBackupFileLoader implements IFileLoader {

	/** Extension of Melnevo backup files */
	public static final String EXTENSION = "zip";

	/** {@inheritDoc} */
	@Override
	public String loadFile(File file, StorageLayer storageLayer, SpecificationLoader specificationLoader,
			ILockProvider lockProvider) throws IOException {

		// try-with-resources closes the stream on success, on a SolmeRioException and on the
		// IOException thrown for a FAILURE status.
		try (InputStream inputStream = new BufferedInputStream(new FileInputStream(file))) {
			// Global data import is switched on for every file this loader reads, and the other
			// options keep their defaults.
			BackupImportOptions backupImportOptions = new BackupImportOptions().setImportGlobalData(true);
			BackupReadingParameters parameters = new BackupReadingParameters(backupImportOptions, storageLayer,
					specificationLoader, MelnevoWorkingDirectoryOption.getWorkingDirectory(storageLayer),
					lockProvider, new SimpleLogger());
			BackupImportStatus status = BackupReader.importBackupData(inputStream, parameters);
			// Only FAILURE counts as an error, and its status message goes into the exception
			// text. Any other status falls through to the success message.
			if (status.getStatus() == EBackupStatus.FAILURE) {
				throw new IOException("Loading " + file + " failed: " + status.getStatusMessage());
			}
		} catch (SolmeRioException e) {
			// The file is named in the message, and the original exception is kept as the cause.
			throw new IOException("Could not import backup: " + file, e);
		}

		return "Successfully loaded: " + file;
	}

}
