package org.solmerio.engine.service.fileloader;

import java.io.File;
import java.io.IOException;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.index.schema.StorageLayer;

/**
 * Interface for work that the file loader action needs to do.
 */
public interface IFileLoader {

	/**
	 * Unwraps multi-part form data into a file and possibly extracts the content
	 * of the multi-part form data.
	 */
	String loadFile(File tempFile, StorageLayer storageLayer,
			SpecificationLoader specificationLoader, ILockProvider lockProvider)
			throws IOException;
}
