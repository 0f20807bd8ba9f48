package com.melnevo.service.audit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Base class for API endpoints that return Files grouped by some property
 * such as filename or content hash
 */
public abstract class FilesWithIdenticalPropertyServiceBase extends ApiBase {

	/**
	 * The regex string used for filtering a list of uniform paths
	 */
	public static final String PARAM_NAME_REGEX_FILTER = "regex";

	/**
	 * Returns a list of files grouped by some file property such as filename or content hash.
	 * The properties might differ between implementations.
	 *
	 * @param regex {@link String}
	 * @param historyOption {@link HistoryAccessOption}
	 * @param uniformPath {@link UniformPath}
	 * @return {@link List} of {@link FileGroup}
	 * @throws StorageException If an error occurs during opening the metric schema index
	 */
	protected List<FileGroup> findFilesWithIdenticalProperties(String regex, HistoryAccessOption historyOption,
			UniformPath uniformPath) throws StorageException {
		// This list is filtered in place by the regex step, so it must be modifiable.
		List<UniformPath> uniformPaths = AuditUtils.getSubUniformPaths(getServiceInfo(), historyOption,
				uniformPath.toString());
		Map<String, Set<UniformPath>> fileGroups = findAndGroupFilesNames(uniformPaths, regex);
		List<FileGroup> fileGroupsWithMetrics = enrichWithMetricInformation(fileGroups, historyOption);
		// Sorting happens after metrics are attached because the file order depends on clone
		// coverage and SLOC.
		applySorting(fileGroupsWithMetrics);
		return fileGroupsWithMetrics;
	}

	/**
	 * Sorts the groups by size and name and the files of each group by clone
	 * coverage, source lines of code and path.
	 */
	private static void applySorting(List<FileGroup> fileGroups) {
		// Larger groups come first, and groups of equal size are ordered by name.
		Collections.sort(fileGroups, new FileGroupComparator());
		for (FileGroup fileGroup : fileGroups) {
			// Within a group: highest clone coverage first, then most source lines, then path
			// ascending.
			Collections.sort(fileGroup.files, new FilesComparator());
		}
	}

	private List<FileGroup> enrichWithMetricInformation(Map<String, Set<UniformPath>> fileGroups,
			HistoryAccessOption historyOption) throws StorageException {
		MetricDirectoryIndex metricDirectoryIndex = openProjectIndex(MetricDirectoryIndex.class, "metrics-dir",
				historyOption);
		// The schema index is opened with the unbranched form of the option, while the metric
		// values use the requested branch.
		MetricDirectorySchema schema = openProjectIndex(MetricSchemaIndex.class, "metric-schema",
				historyOption.cloneToUnbranchedAccessOption()).getPublicSchema();
		List<FileGroup> result = new ArrayList<>();
		for (Map.Entry<String, Set<UniformPath>> entry : fileGroups.entrySet()) {
			// The group name is the key produced by groupPaths, for example a file name or a
			// "SHA-256-" hash.
			FileGroup group = new FileGroup(entry.getKey());
			result.add(group);
			for (UniformPath uniformPath : entry.getValue()) {
				group.addFileInfo(CodeFileInfo.create(uniformPath, metricDirectoryIndex, schema));
			}
		}
		return result;
	}

	/**
	 * Filters the paths by the regex, groups them and removes groups with only one element.
	 *
	 * @param uniformPaths {@link List} of {@link UniformPath}
	 * @param regex {@link String}
	 * @return {@link Map} of {@link String} to {@link Set} of {@link UniformPath}
	 * @throws StorageException If an error occurs during grouping the paths
	 */
	protected Map<String, Set<UniformPath>> findAndGroupFilesNames(List<UniformPath> uniformPaths, String regex)
			throws StorageException {
		// Filtering before grouping keeps excluded paths out of every group and avoids fetching or
		// hashing them.
		filterUniformPathsByRegex(uniformPaths, regex);
		Map<String, Set<UniformPath>> fileGroups = groupPaths(uniformPaths);
		// Singletons are dropped only after grouping, because a group of one has no identical
		// partner.
		filterFileGroups(fileGroups);
		return fileGroups;
	}

	/**
	 * Returns a list of uniform paths mapped to their file identifier
	 *
	 * @param uniformPaths {@link List} of {@link UniformPath}
	 * @return {@link Map} of {@link String} to {@link Set} of {@link UniformPath}
	 * @throws StorageException If an error occurs during reading from the storage
	 */
	protected abstract Map<String, Set<UniformPath>> groupPaths(List<UniformPath> uniformPaths) throws StorageException;

	/**
	 * Removes mappings where there is only one element in the value.
	 */
	protected void filterFileGroups(Map<String, Set<UniformPath>> fileGroups) {
		// Only groups with at least two paths stay. If no property repeats, the map becomes empty
		// and the result is an empty list.
		fileGroups.entrySet().removeIf(entry -> entry.getValue().size() < 2);
	}

	/**
	 * Filter the list of paths to only paths matching the passed regex.
	 */
	private static void filterUniformPathsByRegex(List<UniformPath> uniformPaths, String regex) {
		// A null or empty regex disables filtering.
		if (!StringUtils.isEmpty(regex)) {
			Pattern pattern = Pattern.compile(regex);
			// find() matches anywhere in the path, so "test" keeps "src/test/A.java". An invalid
			// regex throws from Pattern.compile.
			uniformPaths.removeIf(path -> !pattern.matcher(path.toString()).find());
		}
	}

	private static class FileGroupComparator implements Comparator<FileGroup> {

		@Override
		public int compare(FileGroup o1, FileGroup o2) {
			// Size is compared in reverse, so a group of 5 sorts before a group of 2.
			return Comparator
					.comparing((FileGroup fileGroup) -> fileGroup.getFiles().size(), Comparator.reverseOrder())
					.thenComparing(FileGroup::getName).compare(o1, o2);
		}
	}

	private static class FilesComparator implements Comparator<CodeFileInfo> {

		@Override
		public int compare(CodeFileInfo o1, CodeFileInfo o2) {
			// Both metrics are compared in reverse (descending). The path is the final tiebreak so
			// the order is deterministic.
			return Comparator.comparing(CodeFileInfo::getCloneCoverage, Comparator.reverseOrder())
					.thenComparing(CodeFileInfo::getSourceLinesOfCode, Comparator.reverseOrder())
					.thenComparing(CodeFileInfo::getUniformPath).compare(o1, o2);
		}
	}
}
