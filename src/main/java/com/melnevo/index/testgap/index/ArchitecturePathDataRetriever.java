package com.melnevo.index.testgap.index;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.TgaDataRetrieverIndexes;
import com.melnevo.service.testgap.index.CrossAnnotator;

/**
 * Retrieves the test gap data of all methods in the files mapped to the architecture components below a given
 * architecture path. The methods are reported under their architecture paths (component path plus file path).
 */
public class ArchitecturePathDataRetriever extends TgaDataRetrieverBase {

	/** The architecture path prefix. */
	private final String architecturePathPrefix;

	/** The architecture path of each mapped source file, filled by {@link #selectMethods()}. */
	private Map<String, String> architecturePathsBySourcePath;

	/** Constructor. */
	public ArchitecturePathDataRetriever(String architecturePathPrefix, List<String> partitions,
			TgaDataRetrieverIndexes indexes, CrossAnnotator crossAnnotator) {
		super(partitions, indexes, crossAnnotator);
		this.architecturePathPrefix = architecturePathPrefix;
	}

	/** {@inheritDoc} */
	@Override
	protected List<AssociatedMethodInfo> selectMethods() throws StorageException {
		architecturePathsBySourcePath = ArchitectureMetricsUtils
				.getRecursivePathMappings(indexes.getArchitectureMappingIndex(), architecturePathPrefix);
		List<String> sourcePaths = new ArrayList<>(architecturePathsBySourcePath.keySet());
		sourcePaths.sort(null);
		return indexes.getMethodInfoIndex().getAssociatedMethodInfosForExactPaths(sourcePaths);
	}

	/** {@inheritDoc} */
	@Override
	protected MethodLocation getReportedLocation(AssociatedMethodInfo method) {
		String architecturePath = architecturePathsBySourcePath.get(method.getUniformPath());
		if (architecturePath == null) {
			return method.getLocation();
		}
		return new MethodLocation(architecturePath, method.getAssociatedRegion());
	}
}
