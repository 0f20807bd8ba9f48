package com.melnevo.index.testgap.trend;

import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.testgap.AssociatedMethodTestInfo;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.index.testgap.MethodLocation;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Computes, per commit, the touched files and the methods newly covered by tests. Both results are
 * restricted to the sourcePathPrefix given at construction.
 */
class TouchedFilesCalculator {

	private final NewlyCoveredMethodsIndex newlyCoveredMethodsIndex;
	private final RepositoryLogFileIndex logFileIndex;
	private final List<String> partitions;
	private final String sourcePathPrefix;

	public TouchedFilesCalculator(NewlyCoveredMethodsIndex newlyCoveredMethodsIndex,
								  RepositoryLogFileIndex logFileIndex, List<String> partitions,
								  String sourcePathPrefix) {
		this.newlyCoveredMethodsIndex = newlyCoveredMethodsIndex;
		this.logFileIndex = logFileIndex;
		this.partitions = partitions;
		this.sourcePathPrefix = sourcePathPrefix;
	}

	/**
	 * Gets the file paths modified in the given commit based on the log file
	 * index, and limits the path prefix to the prefix specified in the
	 * constructor.
	 */
	public List<String> calculateTouchedFilesForCommit(CommitDescriptor commit) throws StorageException {
		List<RepositoryLogFileEntry> logFileEntries = logFileIndex
				.getEntriesByCommitAndPath(commit, sourcePathPrefix);
		return CollectionUtils.map(logFileEntries, RepositoryLogFileEntry::getUniformPath);
	}

	/**
	 * Returns the set of MethodLocations for methods covered by new tests,
	 * either based on the {@link NewlyCoveredMethodsIndex} or, if
	 * isExecutionOnly is true, by aggregating the {@link MethodLastTestedIndex}
	 * for the given paths. In both cases the set of methods is limited to the
	 * given path prefix.
	 *
	 * @param isExecutionOnly  specifies if the indices were created based on
	 *                         execution or impact partitions
	 * @param uniformPaths     the paths touched by the commit, only needed if
	 *                         isExecutionOnly is true
	 * @param projectStorageSystem used for accessing the MethodLastTestedIndex.
	 */
	public Set<MethodLocation> calculateNewlyCoveredMethodsForCommit(CommitDescriptor commit, boolean isExecutionOnly,
																	 List<String> uniformPaths,
																	 CommitResolvingStorageSystem projectStorageSystem)
			throws StorageException {
		// In execution-only mode the NewlyCoveredMethodsIndex is not consulted at all. The caller
		// must then pass the touched paths, because they select what is read from the
		// MethodLastTestedIndex.
		if (isExecutionOnly) {
			return getTestedMethodsForPaths(commit, uniformPaths, projectStorageSystem);
		}

		Set<MethodLocation> methodLocations = newlyCoveredMethodsIndex
				.getNewlyCoveredMethodLocations(commit, partitions);

		// This is a plain string prefix match, so a prefix "src" also keeps a path like
		// "src2/A.java".
		return methodLocations.stream()
				.filter(location -> location.getUniformPath().startsWith(sourcePathPrefix))
				.collect(Collectors.toSet());
	}

	/**
	 * Aggregates the {@link MethodLastTestedIndex} to determine the set of
	 * MethodLocations for methods in the given paths.
	 */
	private Set<MethodLocation> getTestedMethodsForPaths(CommitDescriptor commit, List<String> uniformPaths,
														 CommitResolvingStorageSystem projectStorageSystem)
			throws StorageException {
		// Both indexes are opened with the same read option. The partition update map and the
		// tested methods therefore come from the same commit.
		HistoryAccessOption historyAccessOption = IndexUtils.createReadHistoryAccessOption(commit);

		ExternalResultsPartitionLastUpdateIndex externalResultsPartitionLastUpdateIndex = projectStorageSystem
				.openProjectIndex(ExternalResultsPartitionLastUpdateIndex.class, historyAccessOption);
		MethodLastTestedIndex methodLastTestedIndex = projectStorageSystem
				.openProjectIndex(MethodLastTestedIndex.class, historyAccessOption);
		Map<String, CommitDescriptor> partitionToLastUpdateMap = externalResultsPartitionLastUpdateIndex
				.getPartitionToLastUpdateMap();

		List<AssociatedMethodTestInfo> testInfos = methodLastTestedIndex
				.getMethodsTestedLatest(partitions, uniformPaths, partitionToLastUpdateMap, commit.getTimestamp());
		// Locations reported by several partitions collapse into a single set entry.
		return CollectionUtils.mapToSet(testInfos, AssociatedMethodTestInfo::getLocation);
	}

}
