package org.solmerio.engine.index.resource.metrics.architecture;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Utils for architecture artifacts
 */
public class ArchitectureMetricsUtils {

	/** The path to the root of all architectures. */
	public static final String ROOT_PATH_TO_ARCHITECTURES = "-architectures-";

	/**
	 * The uniform path component that is added as parent of the entries in the
	 * architecture. All leaves in the architecture hierarchy are either synthetic
	 * components that were defined in the architecture xml file or originate from
	 * source files (i.e., files that match one of the filters).
	 * <p>
	 * This directory is exclude from the architecture path, so after this segment
	 * the uniform path is metrics monitor compatible path.
	 */
	public static final String COMPONENT_TO_FILE_SEGMENT = "-src-";

	/** The path that separates the component from the file path */
	public static final String COMPONENT_TO_FILE_SEPARATOR = "/" + COMPONENT_TO_FILE_SEGMENT + "/";

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Checks if the path points to an architecture artifact
	 *
	 * @param uniformPath
	 *            the path to check
	 * @return true if the path is a path pointing to an architecture artifact
	 */
	public static boolean isArchitectureArtifactPath(String uniformPath) {
		// Pure prefix test on the raw string; no separator is required after the root name, and a
		// null path throws NullPointerException.
		return uniformPath.startsWith(ROOT_PATH_TO_ARCHITECTURES);
	}

	/**
	 * Removes the architecture path segment from the path, i.e. the path to the XML
	 * definition file and the components before the source file.
	 */
	public static String removeArchitecturePathPrefix(String uniformPath) {
		// Without this check, getPathAfterSeparator would return an empty string for a path that
		// names a component rather than a file.
		if (uniformPath.endsWith(COMPONENT_TO_FILE_SEPARATOR)) {
			// nothing after COMPONENT_TO_FILE_SEPARATOR
			// this is not a path pointing to a file, return path as is
			return uniformPath;
		}

		// Cuts at the first separator and keeps everything after it, e.g.
		// "-architectures-/a.xml/comp/-src-/src/Foo.java" gives "src/Foo.java".
		String pathWithoutArchitecturePrefix = getPathAfterSeparator(uniformPath, COMPONENT_TO_FILE_SEPARATOR);
		if (pathWithoutArchitecturePrefix != null) {
			return pathWithoutArchitecturePrefix;
		}

		// A path without the separator, such as a component or the architecture root, is returned
		// unchanged.
		return uniformPath;
	}

	/**
	 * Removes the architecture path segment from the path, i.e. the path to the XML
	 * definition file and the components before the source file.
	 */
	public static UniformPath removeArchitecturePathPrefix(UniformPath uniformPath) {
		if (!uniformPath.isArchitecturePath()) {
			// The supplied path is not an architecture path.
			return uniformPath;
		}

		// The file part is re-anchored at the code root, so the result is no longer an
		// architecture path.
		return UniformPath.codeRoot().resolve(uniformPath.getSubPathAfter(COMPONENT_TO_FILE_SEGMENT));
	}

	/**
	 * Returns the path after the given separator string. If the separator is not
	 * contained in a path, {@code null} is returned.
	 */
	private static String getPathAfterSeparator(String uniformPath, String separator) {
		int separatorIndex = uniformPath.indexOf(separator);
		if (separatorIndex != -1) {
			// Example: separator found at index 10 with length 7, so the result starts at index
			// 17.
			return uniformPath.substring(separatorIndex + separator.length());
		}

		// no such substring
		return null;
	}

	/**
	 * Combines the current component path and the source file path to inject into
	 * the uniform path.
	 *
	 * @param currentComponentPath
	 *            the uniform path to the current component entry that maps to the
	 *            given source file path
	 * @param srcFilePath
	 *            the source file path to be combined with to-be-defined uniform
	 *            path. The path does not have to be uniform path compatible.
	 */
	public static String getCombinedPath(String currentComponentPath, String srcFilePath) {
		// No normalization is done. "-architectures-/a.xml/comp" and "src/Foo.java" give
		// "-architectures-/a.xml/comp/-src-/src/Foo.java", and a trailing slash on the component
		// gives a double slash.
		return currentComponentPath + COMPONENT_TO_FILE_SEPARATOR + srcFilePath;
	}

	/**
	 * Returns all the mapped source paths below the architecture path. The keys of
	 * the map are the source paths (uniform paths). The values of the map are the
	 * full architecture paths (including the file path).
	 */
	public static Map<String, String> getRecursivePathMappings(MetricsToArchitectureMetricsMappingIndex index,
			String architecturePath) throws StorageException {
		List<String> mappings = index.getMappingsStartingWith(architecturePath);

		Map<String, String> result = new HashMap<>();
		for (String mapping : mappings) {
			// Element 0 is the full architecture path and element 1 is the source path, as used
			// below.
			String[] splitResult = MetricsToArchitectureMetricsMappingIndex.splitMapping(mapping);
			String uniformPath = splitResult[1];
			String architectureMappingPath = splitResult[0];
			// If one source path is mapped twice, the last mapping wins and the earlier one is
			// only logged.
			String oldValue = result.put(uniformPath, architectureMappingPath);
			if (oldValue != null) {
				LOGGER.warn("Duplicate architecture path for source path " + removeArchitecturePathPrefix(architectureMappingPath) + ": [" + oldValue
						+ ", " + architectureMappingPath + "]");
			}
		}

		return result;
	}

	/**
	 * Gets all leaf paths for specified path. Leaf are all paths that are mapped to
	 * the source path without any children that are mapped to the same source path.
	 */
	public static Set<String> getLeafPaths(MetricsToArchitectureMetricsMappingIndex mappingIndex, String architecturePath)
			throws StorageException {
		List<String> mappings = mappingIndex.getMappingsStartingWith(architecturePath);
		Set<String> mappedUniformPaths = new HashSet<>();
		for (String mapping : mappings) {
			// Only the source part is kept, so several components mapping the same file collapse
			// to one entry.
			String uniformPath = MetricsToArchitectureMetricsMappingIndex.splitMapping(mapping)[1];
			mappedUniformPaths.add(uniformPath);
		}

		// With no mappings below it, a path that itself points to a file under a component is its
		// own single leaf.
		if (mappedUniformPaths.isEmpty()) {
			if (architecturePath.contains(COMPONENT_TO_FILE_SEPARATOR)) {
				String uniformPath = removeArchitecturePathPrefix(architecturePath);
				return CollectionUtils.asHashSet(uniformPath);
			}

			// A component path with no mappings yields an empty set.
			return CollectionUtils.emptySet();
		}

		return mappedUniformPaths;
	}

	/**
	 * Changes the source path to the architectureless path if it is represents an
	 * architecture path.
	 */
	public static Set<String> getArchitectureFreeSourcePaths(String uniformPath, SchemaAwareStorageSystem projectStorageSystem,
			HistoryAccessOption accessOption) throws StorageException {
		// Only architecture paths need the mapping index; any other path maps to itself as a
		// one-element set.
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			MetricsToArchitectureMetricsMappingIndex mappingIndex = projectStorageSystem
					.openProjectIndex(MetricsToArchitectureMetricsMappingIndex.class, accessOption);

			return ArchitectureMetricsUtils.getLeafPaths(mappingIndex, uniformPath);
		}
		return CollectionUtils.asHashSet(uniformPath);
	}
}
