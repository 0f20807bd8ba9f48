/*
 * Loads an analysis profile file (extension tsanalysisprofile). It takes the raw bytes read by the
 * base class and hands them to the shared profile creation utility, together with the analysis
 * profile index and the global storage system of the given storage layer.
 */
package com.melnevo.index.fileloaders;

import com.melnevo.index.configuration.AnalysisProfileUtils;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.ServiceException;

/**
 * Loads a TS analysis profile
 */
public class AnalysisProfileLoader extends BinaryConfigurationLoaderBase {

	/** Extension of analysis profile files */
	public static final String EXTENSION = "tsanalysisprofile";

	/** {@inheritDoc} */
	@Override
	protected void createConfiguration(StorageLayer storageLayer, SpecificationLoader specificationLoader,
			byte[] fileContent) throws StorageException, ServiceException {
		// The index is opened on each call from the storage layer passed in for this load, and no
		// index is kept in a field between loads.
		AnalysisProfileIndex analysisProfileIndex = IndexUtils.openAnalysisProfileIndex(storageLayer);
		AnalysisProfileUtils.createAnalysisProfile(fileContent, analysisProfileIndex, specificationLoader,
				storageLayer.openGlobalStorageSystem());
	}

}
