/*
 * Gives file loaders with binary configuration one shared loadFile. It reads the whole file into a
 * byte array and passes the bytes to the subclass's createConfiguration. Storage and service
 * failures come back as IOExceptions, so subclasses only have to build the configuration from the
 * bytes.
 */
package com.melnevo.index.fileloaders;

import java.io.File;
import java.io.IOException;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.fileloader.IFileLoader;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Base class for any configuration that is loaded as binary data.
 */
public abstract class BinaryConfigurationLoaderBase implements IFileLoader {

	/** {@inheritDoc} */
	@Override
	public String loadFile(File file, StorageLayer storageLayer, SpecificationLoader specificationLoader,
			ILockProvider lockProvider) throws IOException {

		try {
			// The whole file is held in memory before createConfiguration runs. Any IOException
			// from reading is not caught here and reaches the caller unwrapped.
			byte[] fileContent = FileSystemUtils.readFileBinary(file);
			createConfiguration(storageLayer, specificationLoader, fileContent);
		} catch (StorageException | ServiceException e) {
			// The cause is kept, and its message is appended directly after the colon with no
			// space.
			throw new IOException("Failed loading configuration:" + e.getMessage(), e);
		}
		return "Successfully loaded: " + file;
	}

	/**
	 * Subclasses should configure the current project based on the
	 * passed configuration file content
	 */
	protected abstract void createConfiguration(StorageLayer storageLayer, SpecificationLoader specificationLoader,
			byte[] fileContent) throws StorageException, ServiceException;

}
