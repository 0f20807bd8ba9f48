package org.solmerio.lib.commons.filesystem;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** Finds the files below a directory whose relative paths match ant include and exclude patterns. */
public class AntPatternDirectoryScanner {

	/**
	 * Returns the paths (relative to the base directory, with "/" as separator, sorted) of the
	 * files below it that match an include pattern and no exclude pattern. Empty patterns are
	 * ignored; without any include pattern, all files are included.
	 */
	public static String[] scan(String baseDirectory, boolean caseSensitive, String[] includePatterns,
			String[] excludePatterns) throws IOException {
		List<Pattern> includes = compile(includePatterns, caseSensitive);
		List<Pattern> excludes = compile(excludePatterns, caseSensitive);
		Path base = Paths.get(baseDirectory);
		List<String> result = new ArrayList<>();
		try (Stream<Path> files = Files.walk(base)) {
			files.filter(Files::isRegularFile).forEach(file -> {
				String relativePath = FileSystemUtils.normalizeSeparators(base.relativize(file).toString());
				if ((includes.isEmpty() || matchesAny(includes, relativePath)) && !matchesAny(excludes, relativePath)) {
					result.add(relativePath);
				}
			});
		}
		result.sort(null);
		return result.toArray(new String[0]);
	}

	/** Compiles the non-empty patterns. */
	private static List<Pattern> compile(String[] antPatterns, boolean caseSensitive) {
		List<Pattern> result = new ArrayList<>();
		if (antPatterns != null) {
			for (String antPattern : antPatterns) {
				if (!antPattern.isBlank()) {
					result.add(AntPatternUtils.convertPattern(antPattern.trim(), caseSensitive));
				}
			}
		}
		return result;
	}

	/** Returns whether the path matches one of the patterns. */
	private static boolean matchesAny(List<Pattern> patterns, String path) {
		return patterns.stream().anyMatch(pattern -> pattern.matcher(path).matches());
	}
}
