package com.melnevo.index.simulink.tracing;

import com.google.common.annotations.VisibleForTesting;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.text.comments.utils.CommentUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Contains the extracted position information from a source file. It's core function is that it allows to resolve the
 * traced-to Simulink block names for a given line number.
 */
public class SimulinkSourceFileMapper {

	/**
	 * Element names may hold letters, digits, spaces, underscores and hyphens. A link needs at
	 * least two elements, joined by "/" or ":", and only the first may be an abbreviation in angle
	 * brackets. So 'M/Sub:Blk' and '<lib>/x' match, while a lone 'Blk' does not.
	 */
	private static final String CODE_LINK_ELEMENT_REGEX = "[ A-Za-z0-9_-]+";

	/** Finds code links (relative Simulink paths) within a comment. */
	public static final Pattern CODE_LINK_PATTERN = Pattern
			.compile("'((<" + CODE_LINK_ELEMENT_REGEX + ">|" + CODE_LINK_ELEMENT_REGEX
					+ ")([/:]" + CODE_LINK_ELEMENT_REGEX + ")+)'");

	/** The possible sub-types of the shallow entities applying to if statements. */
	private static final Set<String> IF_SUBTYPES = CollectionUtils.asHashSet("if", "else", "else if");

	/**
	 * The beacons saved by this class, one per tracing comment in the token element. Note that the beacons are sorted
	 * by their starting line to allow lookup via binary search.
	 */
	private final List<TracingBeacon> beacons;

	/**
	 * Creates a mapper from the given token element, extracting the tracelinks found in it.
	 *
	 * @param sourceElement
	 *            the source file to extract the data from.
	 * @param modelNameAndPath
	 *            the name and the path of the Simulink model corresponding to the code
	 * @param modelInfoIndex
	 *            an index containing Simulink model data
	 * @param tracelinkAbbreviationIndex
	 *            an index containing abbrevations to resolve them to their full SLDD path
	 */
	public SimulinkSourceFileMapper(TokenElementInfo sourceElement, Pair<String, String> modelNameAndPath,
			SimulinkModelInfoIndex modelInfoIndex, TracelinkAbbreviationIndex tracelinkAbbreviationIndex, ILogger logger)
			throws StorageException {
		beacons = new ArrayList<>();

		// Set up an default beacon for the entire file, ensuring that any code maps to at least one Simulink block
		String uniformPath = modelNameAndPath.getSecond();
		ElementLocation baseLocation = new ElementLocation(uniformPath, uniformPath);
		// This beacon spans line 0 to the largest int. The backward scan in
		// resolveLocationsForLine therefore always ends on a beacon by index 0 at the latest.
		beacons.add(new TracingBeacon(0, Integer.MAX_VALUE, Collections.singletonList(baseLocation)));

		List<ShallowEntity> entities = sourceElement.getShallowEntitiesWithoutPreprocessorTokens();
		for (IToken comment : CommentUtils.getCommentTokens(sourceElement.getTokens())) {
			List<String> targetIds = extractTargetIds(comment.getText(), modelNameAndPath.getFirst(),
					tracelinkAbbreviationIndex, logger);
			// Comments without code links create no beacon.
			if (targetIds.isEmpty()) {
				continue;
			}

			// Find the target location and create a new beacon for the code lines following the comment
			List<ElementLocation> targetLocations = CollectionUtils.mapWithException(targetIds,
					targetId -> resolveElementLocation(targetId, baseLocation, modelInfoIndex));

			// By default, the targets apply from the line after the comment to the end of the file
			int startLine = comment.getLineNumber() + 1;
			int endLine = Integer.MAX_VALUE;

			// If the line after the comment lies within an entity, the scope ends with that entity
			Optional<ShallowEntity> scopeEntity = ShallowEntityTraversalUtils.findEntityForLine(comment.getLineNumber() + 1,
					entities);
			if (scopeEntity.isPresent()) {
				endLine = scopeEntity.get().getEndLine();
				// Here the beacon is widened backwards to the start of the if statement, so the
				// start line can be before the comment.
				if (isFirstCommentInIfStatement(comment, scopeEntity.get())) {
					// The comment is actually a comment before the if statement, so the targets apply
					// to the start of the if statement as well.
					startLine = scopeEntity.get().getStartLine();
				}
			}

			beacons.add(new TracingBeacon(startLine, endLine, targetLocations));
		}
		// Start lines may have been widened backwards, so restore the order by start line.
		Collections.sort(beacons);
	}

	/** Check if the comment is first comment within the if, i.e. in the first lines of the if statement specification. */
	private static boolean isFirstCommentInIfStatement(IToken comment, ShallowEntity entity) {
		if (entity.getType() == EShallowEntityType.STATEMENT && IF_SUBTYPES.contains(entity.getSubtype())) {
			if (entity.hasChildren()) {
				List<IToken> ownStartTokens = entity.ownStartTokens();
				// For example, if the last own start token is on line 10, only a comment on line
				// 11 counts.
				return (!ownStartTokens.isEmpty()
						// The comment has to be in the line directly after the last own start token
						&& CollectionUtils.getLast(ownStartTokens).getLineNumber() + 1 == comment.getLineNumber());
			} else {
				// Subtract 1 because the last line doesn't contain a comment anyway
				return comment.getLineNumber() + StringUtils.countLines(comment.getText()) == entity.getEndLine() - 1;
			}
		}
		return false;
	}

	/**
	 * Resolves the trace target found in the file to an {@link ElementLocation} with a qualified name.
	 */
	public static ElementLocation resolveElementLocation(String targetElementId, ElementLocation baseLocation,
			SimulinkModelInfoIndex modelInfoIndex) throws StorageException {
		// The candidates are tried in the order they are produced, and the first resolvable one
		// wins.
		List<String> potentialLocations = resolveEmbeddedLibraryPaths(targetElementId,
				modelInfoIndex.getAllModelNames());
		return findBestLocation(potentialLocations, modelInfoIndex, baseLocation);
	}

	/**
	 * Returns the qualified location of the first potential location that can be resolved, or the base location if none
	 * can be resolved.
	 *
	 * @param potentialLocations
	 *            a list of paths in the Simulink model, in the order in which they are tried
	 */
	private static ElementLocation findBestLocation(List<String> potentialLocations,
			SimulinkModelInfoIndex modelInfoIndex, ElementLocation baseLocation) throws StorageException {
		for (String potentialLocation : potentialLocations) {
			Optional<ElementLocation> qualifiedNameLocation = getQualifiedNameLocation(potentialLocation, baseLocation,
					modelInfoIndex);
			if (qualifiedNameLocation.isPresent()) {
				return qualifiedNameLocation.get();
			}
		}
		// The fallback means this method never returns null.
		return baseLocation;
	}

	/**
	 * Resolve code's embedding in library blocks. Iterates the path elements from the end of the link and, for each
	 * element that (possibly with a mangling prefix) is a valid model name, creates paths starting at that model.
	 * <p>
	 * This method determines all possible variants, but not their validity.
	 *
	 * @param completePath
	 *            the path from the traceability comment
	 * @param validModelNames
	 *            the set of valid model block identifiers
	 * @return a list with all paths where the part from the start of the model name is replaced with the potential
	 *         embeddings, followed by the complete path
	 */
	@VisibleForTesting
	static List<String> resolveEmbeddedLibraryPaths(String completePath, Set<String> validModelNames) {
		String[] parts = completePath.split(UniformPathUtils.SEPARATOR);
		int length = parts.length;
		// A single element has no inner element that could be a model name, so it is returned
		// alone.
		if (length < 2) {
			return Collections.singletonList(completePath);
		}

		List<String> paths = new ArrayList<>();
		// Scanning from the end puts the deepest embedding first. Example: for "A/B/C" with valid
		// model "Lib_B" the result is "Lib_B/C", "Lib_B/B/C", then "A/B/C". An unmangled match
		// repeats the name, as in "B/B/C".
		for (int i = length - 1; i >= 0; i--) {
			String name = parts[i];

			for (String variant : SimulinkGeneratorTracingUtils.createAlternativeModelNames(name)) {
				if (validModelNames.contains(variant)) {
					String[] subPath = ArrayUtils.subarray(parts, i + 1, length);
					// Add the paths below the model, once without and once with the original path element
					paths.add(makePath(subPath, variant));
					paths.add(makePath(subPath, variant, parts[i]));
				}
			}
		}

		// Add the original path to the end to ensure that we at least return some location
		paths.add(completePath);
		return paths;
	}

	/** Creates a path using {@link UniformPathUtils#SEPARATOR}. */
	private static String makePath(String[] subPath, String... prefix) {
		return StringUtils.concat(CollectionUtils.concatenateArrays(prefix, subPath), UniformPathUtils.SEPARATOR);
	}

	/**
	 * Searches the Simulink model info index for the given path's (partially qualified) name. Iteratively searches for
	 * paths with fewer elements, including prefixes that were potentially added by the Simulink generator.
	 */
	private static Optional<ElementLocation> getQualifiedNameLocation(String targetElementId,
			ElementLocation baseLocation, SimulinkModelInfoIndex modelInfoIndex) throws StorageException {

		// Search for the full id first. If it isn't found, shorten it to its parent path and search again until
		// either the search is successful or the id no longer contains a separator
		while (targetElementId.contains(UniformPathUtils.SEPARATOR)) {
			// Example: "M/A/B" tries "M/A/B", "LIB_M/A/B" and "Lib_M/A/B", then the same for
			// "M/A". It stops before "M", which has no separator.
			for (String alternativeName : SimulinkGeneratorTracingUtils.createAlternativeModelNames(targetElementId)) {
				List<String> foundUniformPath = modelInfoIndex.getUniformPathsForBlockId(alternativeName);
				// A block id found in zero or several models is not accepted, and the parent path
				// is tried next.
				if (foundUniformPath.size() == 1) {
					return Optional.of(new QualifiedNameLocation(alternativeName, foundUniformPath.get(0),
							baseLocation.getUniformPath()));
				}
			}
			targetElementId = UniformPathUtils.getParentPath(targetElementId);
		}
		return Optional.empty();
	}

	/**
	 * Extracts all traced-to IDs found in the given comment match. Matches abbreviated paths with angle brackets in the
	 * first part (between the start quote and the first slash), e.g. <code>'<lib>/stl1/st1'</code> and matches
	 * non-abbreviated paths too: "'CollisionSystem/ACC/Controller/CC/MergeCCStatus'"
	 */
	private static List<String> extractTargetIds(String commentText, String modelName,
			TracelinkAbbreviationIndex tracelinkAbbreviationIndex, ILogger logger) throws StorageException {
		List<String> resolvedLinks = new ArrayList<>();

		Matcher matcher = CODE_LINK_PATTERN.matcher(commentText);
		while (matcher.find()) {
			// An unresolvable abbreviation is logged and dropped, so it adds no target, not even
			// the base location.
			Optional<String> codeLink = resolveCodeLink(matcher.group(1), modelName, tracelinkAbbreviationIndex);
			if (codeLink.isPresent()) {
				resolvedLinks.add(codeLink.get());
			} else {
				logger.warn("Encountered abbreviated path " + matcher.group(1) + " for model " + modelName
						+ ", which can not be resolved using the abbreviation index.");
			}
		}

		return resolvedLinks;
	}

	/**
	 * Resolves a code link. Links whose first part is not an abbreviation in angle brackets are returned unchanged;
	 * for abbreviated links such as <code>'<lib>/stl1/st1'</code>, the abbreviation is replaced using the abbreviation
	 * index for the given model.
	 */
	public static Optional<String> resolveCodeLink(String codeLink, String modelName,
			TracelinkAbbreviationIndex tracelinkAbbreviationIndex) throws StorageException {
		// Usually there is a slash (/) after the angle brackets, but there may be a colon instead, i.e. <Plant>:A.
		// A last colon that comes after the last slash is therefore replaced by a slash.
		codeLink = replaceLastColonWithSlash(codeLink);
		String firstPart = UniformPathUtils.extractProject(codeLink);
		if (!firstPart.startsWith("<")) {
			return Optional.of(codeLink);
		} else {
			// Strips the angle brackets, so "<lib>" becomes "lib". For links found by
			// CODE_LINK_PATTERN, a leading "<" always comes with a closing ">".
			String abbreviation = firstPart.substring(1, firstPart.length() - 1);
			return tracelinkAbbreviationIndex.replaceAbbreviation(codeLink, modelName, abbreviation);
		}
	}

	/**
	 * Replaces the last colon with a slash if it comes after the last slash. Otherwise, or if there is no colon at all,
	 * returns the code link unchanged.
	 */
	private static String replaceLastColonWithSlash(String codeLink) {
		int colonIndex = codeLink.lastIndexOf(':');
		int slashIndex = codeLink.lastIndexOf('/');
		// This also covers the case without any colon, where both indexes are -1. "A/B:C" becomes
		// "A/B/C", while "A:B/C" is returned unchanged.
		if (slashIndex >= colonIndex) {
			return codeLink;
		}

		return codeLink.substring(0, colonIndex) + "/" + codeLink.substring(colonIndex + 1);
	}

	/**
	 * Searches the tracing beacons for the set of qualified names that have been traced to this source file at the
	 * given line.
	 */
	public List<ElementLocation> resolveLocationsForLine(int line) {
		CCSMAssert.isFalse(beacons.isEmpty(), "Beacons may not be empty at this point.");

		// Search for the beacon starting at or just before the given line. However, that beacon might not cover
		// the line, so earlier beacons are checked as well.
		int index = Collections.binarySearch(beacons, new TracingBeacon(line, 0, null));
		// The probe beacon is compared by start line only, so its end line and null targets are
		// never read.
		if (index < 0) {
			// The binary search returns -(iPos + 1), with iPos being equal to the position that it tries
			// to insert the new element. We thus convert it to the previous entry, ensuring that we
			// stay inside the list.
			index = (-index) - 1;
			// Guards against insertion point 0, which would otherwise give index -1.
			index = Math.max(0, index - 1);
		}
		// The found beacon might not contain this line
		while (!beacons.get(index).containsLine(line)) {
			// The first beacon covers the entire file, so we will end with index 0 at the latest
			index--;
		}
		return beacons.get(index).targetLocations;
	}

	/**
	 * Helper class that maps the given {@link #targetLocations} from their start line to their last line,
	 * <b>inclusive</b>.
	 */
	private static class TracingBeacon implements Comparable<TracingBeacon> {

		/** The position in the file where the tracing becomes active. */
		private final int startLine;

		/** The end of the (potentially inferred) scope of this tracing comment */
		private final int endLine;

		/**
		 * The positions in the source file that correspond to the Simulink block(s) that have been traced to at the
		 * position.
		 */
		private final List<ElementLocation> targetLocations;

		public TracingBeacon(int startLine, int endLine, List<ElementLocation> targetLocations) {
			this.startLine = startLine;
			this.endLine = endLine;
			this.targetLocations = targetLocations;
		}

		/** {@inheritDoc} */
		@Override
		public int compareTo(TracingBeacon other) {
			// Beacons are ordered by start line only. Beacons with equal start lines compare as
			// equal.
			return Integer.compare(this.startLine, other.startLine);
		}

		/** Whether the given line is within this beacon's scope. */
		public boolean containsLine(int line) {
			// Both ends are inclusive.
			return startLine <= line && line <= endLine;
		}
	}
}
