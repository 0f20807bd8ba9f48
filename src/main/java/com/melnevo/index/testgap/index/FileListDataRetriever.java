package com.melnevo.index.testgap.index;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.TgaDataRetrieverIndexes;
import com.melnevo.service.testgap.index.CrossAnnotator;

/** Retrieves the test gap data of all methods in the files with the given uniform paths. */
public class FileListDataRetriever extends TgaDataRetrieverBase {

	/** The uniform paths of the files. */
	private final List<String> uniformPaths;

	/** Constructor. */
	public FileListDataRetriever(List<String> uniformPaths, List<String> partitions, TgaDataRetrieverIndexes indexes,
			CrossAnnotator crossAnnotator) {
		super(partitions, indexes, crossAnnotator);
		this.uniformPaths = new ArrayList<>(uniformPaths);
	}

	/** {@inheritDoc} */
	@Override
	protected List<AssociatedMethodInfo> selectMethods() throws StorageException {
		return indexes.getMethodInfoIndex().getAssociatedMethodInfosForExactPaths(uniformPaths);
	}
}
