package org.solmerio.engine.index.core;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.StringIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An index for paths that supports lookup by suffix. This index is branched and compressed.
 */
@Index(name = PathLookupIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class PathLookupIndex extends StringIndex implements IProjectIndex {

	/**
	 * This property defines the minimal size for a path to be used for fuzzy path matching. A value of 1 requires the
	 * matched part to include every directory below the repository root (i.e. full match). The matched part includes
	 * the file name, so it has to be strictly less than 1.
	 */
	private static final double PATH_SUFFIX_SIZE_RATIO_THRESHOLD = Float
			.parseFloat(System.getProperty("com.melnevo.path-lookup.suffix-threshold", "0"));

	/** The name of the index */
	public static final String INDEX_NAME = "path-lookup";

	/** Cache for pattern matching queries. */
	private LoadingCache<String, Optional<String>> cache;

	/** Constructor */
	public PathLookupIndex(IStore store) {
		super(store);
		// Each index instance owns its own best-match cache.
		cache = createPathLookupCache(LogManager.getLogger());
	}

	/**
	 * Adds a set of paths to this lookup index
	 *
	 * @param paths
	 *            The paths to add
	 * @throws StorageException
	 *             If paths could not be added
	 */
	public void addPaths(Collection<String> paths) throws StorageException {
		// Index paths reversed. This enables lookup by suffix.
		PairList<String, String> pairs = new PairList<>();
		for (String path : paths) {
			// The key is the lowercased, separator-normalized path, reversed and ending in a
			// separator; the value keeps the original spelling. For example, "Src/A.java" is
			// stored under "avaj.a/crs/".
			String reversedPath = normalizeAndReversePathEnsureEnding(path);
			pairs.add(reversedPath, path);
		}

		// Cached best matches depend on the index contents, so every change clears them all.
		cache.invalidateAll();
		setValues(pairs);
	}

	/**
	 * Converts the given path to its canonical representation and reverts the string. Ensures the given path ends with
	 * a path separator.
	 */
	private static String normalizeAndReversePathEnsureEnding(String path) {
		return StringUtils.ensureEndsWith(normalizeAndReversePath(path), UniformPathUtils.SEPARATOR);
	}

	/** Converts the given path to its canonical representation and reverts the string. */
	private static String normalizeAndReversePath(String path) {
		CCSMAssert.isNotNull(path);
		// Lowercasing makes every lookup case-insensitive, while the stored values keep their
		// case.
		return StringUtils.reverse(UniformPathUtils.normalizeAllSeparators(path.toLowerCase()));
	}

	/**
	 * Removes a set of paths from this lookup index
	 *
	 * @param paths
	 *            The keys to remove
	 * @throws StorageException
	 *             If paths could not be removed
	 */
	public void removePaths(Collection<String> paths) throws StorageException {
		cache.invalidateAll();
		// Keys must be built exactly as in addPaths, or the entries are not found.
		removeValues(CollectionUtils.map(paths, PathLookupIndex::normalizeAndReversePathEnsureEnding));
	}

	/**
	 * Strips a leading separator from the given path. Does nothing if it is not preceded by a separator.
	 */
	private static String stripLeadingSlash(String path) {
		return StringUtils.stripPrefix(path, UniformPathUtils.SEPARATOR);
	}

	/**
	 * Looks for paths that ends with the given suffix. For example, there might be three uniform paths for files in
	 * Eclipse <code>proj1, proj2 and proj1/pom.xml</code>; then, looking for <code>pom.xml</code> results in <code>[
	 * proj1/pom.xml ]</code> whereas looking for <code>proj1</code> results in two entries:
	 * <code>[ proj1, proj1/pom.xml]</code>. A leading "/" is removed from the paths in this index.
	 */
	public List<String> lookupSuffix(String suffix) throws StorageException {
		// No trailing separator is added, so a suffix can match part of a name: "om.xml" also
		// finds "pom.xml".
		PairList<String, String> entries = getEntriesStartingWith(normalizeAndReversePath(suffix));
		return CollectionUtils.map(entries.extractSecondList(), PathLookupIndex::stripLeadingSlash);
	}

	/**
	 * Looks up the given <code>path</code> by removing parent directories and probing if a matching entry can be
	 * found. Returns the first matching match as well as the suffix that matched and get omitted for finding the match.
	 * The suffix does not start with a "/" since a leading "/" in the index has been stripped.
	 */
	public Optional<Pair<String, List<String>>> lookupPath(String path) throws StorageException {

		// Example for "a/b/c.java": the reversed key is "avaj.c/b/a/". The loop first probes the
		// whole path, then "avaj.c/b/", which matches any path ending in "b/c.java". It then tries
		// an exact lookup of "c.java" alone.
		String subPathReversed = normalizeAndReversePathEnsureEnding(path);

		boolean isFirstPass = true;
		// Marks where only the file name remains in the reversed key.
		int firstSeparatorIndex = subPathReversed.indexOf('/');
		int lastSeparatorIndex;
		while ((lastSeparatorIndex = subPathReversed.lastIndexOf('/')) >= 0) {
			// Drops the outermost remaining directory on each pass.
			subPathReversed = subPathReversed.substring(0, lastSeparatorIndex);
			// Once only the file name is left, a prefix search would match every file of that
			// name. So only an exact entry is accepted, and the search then stops. A path without
			// any directory skips this on its first pass and still gets the broad prefix search.
			if (lastSeparatorIndex == firstSeparatorIndex && !isFirstPass) {
				// If we find a key for a path that only exists within a single folder, it is too inexact for practical
				// use
				String value = getValue(StringUtils.ensureEndsWith(subPathReversed, "/"));
				if (value != null) {
					return Optional.of(new Pair<>(
							path.substring(path.length() - subPathReversed.length()), Collections.singletonList(value)));
				}
				break;
			}

			isFirstPass = false;
			PairList<String, String> entries = getEntriesStartingWith(
					StringUtils.ensureEndsWith(subPathReversed, UniformPathUtils.SEPARATOR));
			if (!entries.isEmpty()) {
				List<String> paths = CollectionUtils.map(entries.extractSecondList(),
						PathLookupIndex::stripLeadingSlash);

				// The returned suffix is the tail of the original path with the same length as the
				// remaining key. For example, the "avaj.c/b" key (8 characters) gives "b/c.java".
				int suffixBeginIndex = path.length() - subPathReversed.length();
				return Optional.of(new Pair<>(path.substring(suffixBeginIndex), paths));
			}
		}
		return Optional.empty();
	}

	//-----------------------------------------------------------------------
	// below: methods used to find a best match for a given key without exact match
	//-----------------------------------------------------------------------

	/**
	 * Finds a confident best match for the given path. If multiple candidates are found, the shortest one is chosen.
	 * The search does not find confident best matches in the following two cases:
	 *
	 * <ol>
	 * <li>There is no suitable tree matching the path (e.g. maybe the path was wrong)</li>
	 * <li>The best uniform path candidates have only very small matching suffixes. E.g. if the uniform path is two
	 * levels below the repository root and you look it up with a seven level path, then the found match only has a
	 * matching suffix of 2/7.</li>
	 * </ol>
	 */
	public Optional<String> lookupBestMatchForPath(String path) throws StorageException {
		try {
			// Keyed by the raw input path, so inputs differing only in case or separators are
			// cached separately. The Guava cache wraps the loader's checked StorageException in an
			// ExecutionException.
			return cache.get(path);
		} catch (ExecutionException e) {
			throw new StorageException("Problem loading resolved path into cache.", e);
		}
	}

	/** Returns a cache for matches to relative paths with up to 10,000 elements. */
	private LoadingCache<String, Optional<String>> createPathLookupCache(Logger logger) {
		// Guava caches cannot hold null, so misses are stored as Optional.empty and are not
		// retried until the next invalidation. At most 10,000 entries are kept.
		return CacheBuilder.newBuilder().maximumSize(10000).build(new CacheLoader<String, Optional<String>>() {
			@Override
			public Optional<String> load(String path) throws StorageException {
				Optional<Pair<String, List<String>>> lookupResult = lookupPath(path);

				if (lookupResult.isPresent() && !CollectionUtils.isNullOrEmpty(lookupResult.get().getSecond())) {
					List<String> possiblePaths = lookupResult.get().getSecond();

					if (possiblePaths.size() > 1) {
						// if we find multiple, we simply pick the shortest one
						possiblePaths.sort(Comparator.comparing(String::length));
						String message = "Multiple matching uniform paths for: " + path + " (choosing first):\n"
								+ StringUtils.concat(possiblePaths.subList(0, 2), "\n");
						if (possiblePaths.size() > 2) {
							message += "\n...";
						}
						logger.warn(message);
					}

					return getMatchIfScoreIsHighEnough(path, possiblePaths.get(0), lookupResult.get().getFirst(),
							logger);
				}

				logger.warn("Could not find a matching uniform path for: " + path);
				return Optional.empty();
			}

		});
	}

	/**
	 * Checks that the found match has a large enough common suffix with the given path to be considered confident.
	 */
	private static Optional<String> getMatchIfScoreIsHighEnough(String path, String match, String suffix, Logger logger) {
		// Strict comparison. With the default threshold of 0, any match that shares at least one
		// segment passes.
		if (getScore(match, suffix) > PATH_SUFFIX_SIZE_RATIO_THRESHOLD) {
			return Optional.of(match);
		} else {
			logger.warn("Ignoring weak path matching '" + match + "' for report path '" + path
					+ "' as common suffix '" + suffix + "' is too small in relation to match");
			return Optional.empty();
		}
	}

	/** Computes the score for a found match (i.e. the relative matching size of the suffix) */
	private static double getScore(String match, String suffix) {
		// Share of the match's segments covered by the matched suffix. For example, suffix
		// "b/c.java" (2) against match "x/b/c.java" (3) scores 0.67.
		return (double) UniformPathUtils.splitPath(suffix).length / UniformPathUtils.splitPath(match).length;
	}
}
