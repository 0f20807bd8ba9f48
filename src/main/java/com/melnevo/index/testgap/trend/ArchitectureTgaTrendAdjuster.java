package com.melnevo.index.testgap.trend;

import com.melnevo.index.testgap.MethodLocation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The {@link IArchitectureTgaTrendAdjuster} for requests on an architecture path. It keeps the code files mapped to
 * the architecture path and restricts the trend updates to them; files that leave the mapping are removed from the
 * trend cache.
 */
public class ArchitectureTgaTrendAdjuster implements IArchitectureTgaTrendAdjuster {

	/** The architecture path prefix of the request. */
	private final String architecturePathPrefix;

	/** The mapping of architecture paths to code files. */
	private final MetricsToArchitectureMetricsMappingIndex architectureMappingIndex;

	/** The cache of the trend, whose removed files are invalidated. */
	private final TgaTrendDataCache trendDataCache;

	/** The code files mapped to the architecture path when last read. */
	private Set<String> mappedFiles;

	/** Constructor. Reads the files currently mapped to the architecture path. */
	public ArchitectureTgaTrendAdjuster(String architecturePathPrefix,
			MetricsToArchitectureMetricsMappingIndex architectureMappingIndex, TgaTrendDataCache trendDataCache)
			throws StorageException {
		this.architecturePathPrefix = architecturePathPrefix;
		this.architectureMappingIndex = architectureMappingIndex;
		this.trendDataCache = trendDataCache;
		this.mappedFiles = readMappedFiles();
	}

	/** Returns the code files mapped to the architecture path. */
	private Set<String> readMappedFiles() throws StorageException {
		Set<String> files = new HashSet<>();
		for (String mapping : architectureMappingIndex.getMappingsStartingWith(architecturePathPrefix)) {
			files.add(MetricsToArchitectureMetricsMappingIndex.splitMapping(mapping)[1]);
		}
		return files;
	}

	/** Returns the touched files that are mapped to the architecture path. */
	@Override
	public List<String> adjustFilesThatNeedToBeRecalculated(List<String> touchedFiles) {
		List<String> result = new ArrayList<>();
		for (String file : touchedFiles) {
			if (mappedFiles.contains(file)) {
				result.add(file);
			}
		}
		return result;
	}

	/** Re-reads the mapping and invalidates the files that are no longer mapped. */
	@Override
	public void invalidateFilesRemovedFromTheArchitecture() throws StorageException {
		Set<String> currentFiles = readMappedFiles();
		List<String> removedFiles = new ArrayList<>(mappedFiles);
		removedFiles.removeAll(currentFiles);
		if (!removedFiles.isEmpty()) {
			trendDataCache.invalidateFiles(removedFiles);
		}
		mappedFiles = currentFiles;
	}

	/** Returns the touched methods whose files are mapped to the architecture path. */
	@Override
	public Set<MethodLocation> filterTouchedMethodsThatNeedNoUpdate(Set<MethodLocation> touchedMethods) {
		return touchedMethods.stream().filter(method -> mappedFiles.contains(method.getUniformPath()))
				.collect(Collectors.toSet());
	}
}
