package com.melnevo.index.tracking.algorithm;

import com.melnevo.index.tracking.FindingDeltaUtils;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.TrackedFinding;

/**
 * The characteristics by which a finding is recognized again in a later commit, so that it keeps its id. For each
 * criterion, the value of a finding is stored with the finding's id; a finding of a later commit gets the id that
 * shares the most criterion values with it (at least a minimum number). All values except the type include the
 * finding type, so that findings of different types never match.
 */
public enum EFindingIdentificationCriterion {

	/** The type (group and check) of the finding. */
	FINDING_TYPE('T') {
		/** {@inheritDoc} */
		@Override
		public Optional<String> calculateCriterion(TrackedFinding finding, TrackedElement element) {
			return Optional.of(finding.getTypeId());
		}
	},

	/** The message of the finding, with numbers and white space normalized. */
	MESSAGE('M') {
		/** {@inheritDoc} */
		@Override
		public Optional<String> calculateCriterion(TrackedFinding finding, TrackedElement element) {
			return Optional.of(withType(finding, FindingDeltaUtils.getNormalizedFindingMessage(finding)));
		}
	},

	/** The uniform path of the element the finding is located in. */
	UNIFORM_PATH('P') {
		/** {@inheritDoc} */
		@Override
		public Optional<String> calculateCriterion(TrackedFinding finding, TrackedElement element) {
			ElementLocation location = finding.getLocation();
			if (location == null || location.getUniformPath() == null) {
				return Optional.empty();
			}
			return Optional.of(withType(finding, location.getUniformPath()));
		}
	},

	/**
	 * The text at the location of the finding, with white space normalized. Empty for findings without a text region
	 * or if the region does not lie within the element's text.
	 */
	LOCATION_CONTENT('C') {
		/** {@inheritDoc} */
		@Override
		public Optional<String> calculateCriterion(TrackedFinding finding, TrackedElement element) {
			if (element == null || !(finding.getLocation() instanceof TextRegionLocation)) {
				return Optional.empty();
			}
			TextRegionLocation location = (TextRegionLocation) finding.getLocation();
			return element.getTextOfRegion(location.getRawStartOffset(), location.getRawEndOffset())
					.map(text -> WHITESPACE_PATTERN.matcher(text).replaceAll(" ").trim())
					.filter(text -> !text.isEmpty()).map(text -> withType(finding, text));
		}
	};

	/** Matches runs of white space. */
	private static final Pattern WHITESPACE_PATTERN = Pattern.compile("\\s+");

	/** Separates the type from the rest of a criterion value. */
	private static final String TYPE_SEPARATOR = "|";

	/** The prefix of the storage keys of this criterion. */
	private final byte[] keyPrefix;

	/** Constructor. */
	EFindingIdentificationCriterion(char code) {
		this.keyPrefix = (code + "#").getBytes(StandardCharsets.UTF_8);
	}

	/** Returns the prefix of the storage keys of this criterion (unique among the criteria). */
	public byte[] getKeyPrefix() {
		return keyPrefix.clone();
	}

	/**
	 * Returns the value of this criterion for the finding, which is located in the given element, or empty if the
	 * criterion can't be computed for the finding.
	 */
	public abstract Optional<String> calculateCriterion(TrackedFinding finding, TrackedElement element);

	/** Prefixes the value with the type of the finding. */
	private static String withType(TrackedFinding finding, String value) {
		return finding.getTypeId() + TYPE_SEPARATOR + value;
	}
}
