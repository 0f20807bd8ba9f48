package com.melnevo.index.testgap.index;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.TgaDataRetrieverIndexes;
import com.melnevo.service.testgap.index.CrossAnnotator;

/** Retrieves the test gap data of all methods in files whose uniform path starts with a given prefix. */
public class UniformPathDataRetriever extends TgaDataRetrieverBase {

	/** The uniform path prefix. */
	private final String pathPrefix;

	/** Constructor. */
	public UniformPathDataRetriever(String pathPrefix, List<String> partitions, TgaDataRetrieverIndexes indexes,
			CrossAnnotator crossAnnotator) {
		super(partitions, indexes, crossAnnotator);
		this.pathPrefix = pathPrefix;
	}

	/** {@inheritDoc} */
	@Override
	protected List<AssociatedMethodInfo> selectMethods() throws StorageException {
		return indexes.getMethodInfoIndex().getMethodInfosForPathPrefix(pathPrefix);
	}
}
