package org.solmerio.engine.resource.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Utility methods for uniform paths, i.e. paths of elements that use the forward slash as separator and whose first
 * segment may be the project.
 */
public class UniformPathUtils {

	/** The separator of uniform path segments. */
	public static final String SEPARATOR = "/";

	/** The separator as character. */
	private static final char SEPARATOR_CHAR = '/';

	/**
	 * Cleans a path: all backslashes become slashes, duplicate slashes, "." segments and leading slashes are removed,
	 * and ".." segments remove the segment before them. A trailing slash is kept. Returns {@code null} for
	 * {@code null}.
	 */
	public static String cleanPath(String path) {
		if (path == null) {
			return null;
		}
		String normalized = normalizeAllSeparators(path);
		boolean trailingSeparator = normalized.endsWith(SEPARATOR) && normalized.length() > 1;
		List<String> segments = new ArrayList<>();
		for (String segment : normalized.split(SEPARATOR)) {
			if (segment.isEmpty() || ".".equals(segment)) {
				continue;
			}
			if ("..".equals(segment) && !segments.isEmpty() && !"..".equals(segments.get(segments.size() - 1))) {
				segments.remove(segments.size() - 1);
			} else {
				segments.add(segment);
			}
		}
		String result = String.join(SEPARATOR, segments);
		if (trailingSeparator && !result.isEmpty()) {
			result += SEPARATOR;
		}
		return result;
	}

	/** Replaces all backslashes in the path with the {@link #SEPARATOR}. */
	public static String normalizeAllSeparators(String path) {
		return path.replace('\\', SEPARATOR_CHAR);
	}

	/** Splits the path into its non-empty segments. */
	public static String[] splitPath(String path) {
		return Arrays.stream(path.split(SEPARATOR)).filter(segment -> !segment.isEmpty()).toArray(String[]::new);
	}

	/** Joins the given segments with the {@link #SEPARATOR}. */
	public static String concatenate(String... segments) {
		return String.join(SEPARATOR, segments);
	}

	/** Returns the last segment of the path (the path itself if it has no separator). */
	public static String getElementName(String path) {
		String stripped = stripTrailingSeparator(path);
		return stripped.substring(stripped.lastIndexOf(SEPARATOR_CHAR) + 1);
	}

	/** Returns the path without its last segment, or the empty string if the path has only one segment. */
	public static String getParentPath(String path) {
		String stripped = stripTrailingSeparator(path);
		int index = stripped.lastIndexOf(SEPARATOR_CHAR);
		if (index < 0) {
			return "";
		}
		return stripped.substring(0, index);
	}

	/** Returns the first segment of the path, which is the project for paths that start with the project. */
	public static String extractProject(String path) {
		String[] segments = splitPath(path);
		if (segments.length == 0) {
			return "";
		}
		return segments[0];
	}

	/** Returns the path without its first <code>count</code> segments. */
	public static String removeFirstSegments(String path, int count) {
		String[] segments = splitPath(path);
		if (count >= segments.length) {
			return "";
		}
		return concatenate(Arrays.copyOfRange(segments, count, segments.length));
	}

	/** Returns the extension of the element name (the part after its last dot), or {@code null} if there is none. */
	public static String getExtension(String path) {
		String elementName = getElementName(path);
		int index = elementName.lastIndexOf('.');
		if (index < 0) {
			return null;
		}
		return elementName.substring(index + 1);
	}

	/** Removes a single trailing separator. */
	private static String stripTrailingSeparator(String path) {
		if (path.endsWith(SEPARATOR)) {
			return path.substring(0, path.length() - 1);
		}
		return path;
	}
}
