package com.melnevo.index.tracking;

import com.melnevo.index.blacklisting.BranchAgnosticFindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.tracking.algorithm.EFindingIdentificationCriterion;
import com.melnevo.index.tracking.algorithm.TrackedElement;
import com.melnevo.index.tracking.index.FindingIdentificationIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.findings.StatementPathElement;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ISolmeRioParameterObject;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * This class manages the rules by which finding ids are generated and matched
 * between consecutive commits to maintain a stable id over change. We attempt
 * to maintain a stable finding over change using the
 * {@link EFindingIdentificationCriterion criteria}. If none of these can
 * successfully match findings between two commits, we consider the old finding
 * gone and calculate a new id as MD5 of the outlined string in
 * {@link #calculateId(IndexFinding, CommitDescriptor)}
 */
public class FindingIdManager implements ISolmeRioParameterObject {

	/**
	 * Prefix for temporary ids of new {@link TrackedFinding findings} during
	 * the tracking algorithm.
	 */
	private static final String TEMP_ID_PREFIX = "TEMP_ID";

	/**
	 * Minimum number of criteria that have to match between two findings. See
	 * above for details on {@link EFindingIdentificationCriterion}.
	 */
	private static final int MIN_MATCHING_CRITERIA = 3;

	/**
	 * For quickly looking up finding characteristics and previous ids that can
	 * be used for identifying findings.
	 */
	@ASolmeRioFieldParameter(parameter = "finding-identification", attribute = "rw-index")
	public FindingIdentificationIndex identificationIndex;

	/**
	 * For transferring blacklisted findings across branches.
	 */
	@ASolmeRioFieldParameter(parameter = "x-finding-blacklist", attribute = "r-index")
	public BranchAgnosticFindingBlacklistIndex crossBranchBlacklistIndex;

	/** Default branch name. */
	private String defaultBranchName;

	/** Counter for temporary ids. */
	private int tempIdCounter = 0;

	/** Initialize parameter. */
	public void init(String defaultBranchName) {
		// Must run before any id is calculated, because calculateId compares against
		// defaultBranchName and fails with a NullPointerException while it is unset.
		this.defaultBranchName = defaultBranchName;
	}

	/** Return the next temporary id for a new {@link TrackedFinding finding}. */
	public String getNextTempId() {
		// The counter belongs to this instance and only grows, giving "TEMP_ID0", "TEMP_ID1", and
		// so on. These ids must all be replaced before persistFindingsCharacteristics, which
		// rejects them.
		return TEMP_ID_PREFIX + (tempIdCounter++);
	}

	/**
	 * Find IDs for {@link TrackedFinding findings} using
	 * {@link EFindingIdentificationCriterion finding characteristics}. Pick the
	 * ID that matches the most other {@link TrackedFinding findings} closely
	 * enough. If none matches closely enough, calculate a new ID.
	 */
	public void determineIds(Collection<TrackedFinding> findings, Collection<TrackedFinding> findingsAddedInBranch,
			Map<String, TrackedElement> trackedElementByUniformPath, CommitDescriptor currentCommit,
			TrackedFindingsByIdIndex trackedFindingsByIdIndex, FindingBlacklistIndex blacklistIndex)
			throws StorageException {

		// Ids of findings added in the branch are reserved up front, so they are never handed to
		// another finding. The same set is then filled as ids are taken, so each id goes to at
		// most one finding per call.
		Set<String> usedIds = CollectionUtils.mapToSet(findingsAddedInBranch, TrackedFinding::getId);
		for (TrackedFinding finding : findings) {
			TrackedElement element = trackedElementByUniformPath.get(finding.getLocation().getUniformPath());
			// Every finding's uniform path must have a pre-loaded element, since the criteria are
			// computed against it.
			CCSMAssert.isNotNull(element, "Expected element to be present for " + finding.getLocation().getUniformPath());
			finding.setId(determineBestId(finding, element, trackedFindingsByIdIndex, blacklistIndex,
					currentCommit, usedIds));
		}
	}

	/**
	 * Find all IDs from the previous commits that match at least a minimum
	 * number of the criteria. If an ID is found with enough criteria matches that
	 * is not yet used, return that, otherwise calculate a new id.
	 */
	private String determineBestId(TrackedFinding finding, TrackedElement element,
			TrackedFindingsByIdIndex trackedFindingsByIdIndex, FindingBlacklistIndex blacklistIndex,
			CommitDescriptor currentCommit, Set<String> usedIds) throws StorageException {
		// Counts, per candidate id, how many criteria point to it. An index key holds the
		// criterion, the value and the id, so one criterion adds at most 1 per id. For example,
		// matching type, message and method gives a count of 3.
		CounterSet<String> idCandidates = new CounterSet<>();

		for (EFindingIdentificationCriterion criterion : EFindingIdentificationCriterion.values()) {
			Optional<String> value = criterion.calculateCriterion(finding, element);
			// A criterion that cannot be computed for this finding adds nothing. A finding with
			// fewer than MIN_MATCHING_CRITERIA computable criteria therefore always gets a new id.
			if (value.isPresent()) {
				identificationIndex.getFindingIdsForCriterionValue(criterion, value.get()).forEach(idCandidates::inc);
			}
		}

		// Highest counts come first, so the id sharing the most characteristics wins.
		for (String candidate : idCandidates.getKeysByValueDescending()) {
			// TrackedFinding id candidate must not have been used for another
			// finding already
			if (!usedIds.contains(candidate) && idCandidates.getValue(candidate) >= MIN_MATCHING_CRITERIA) {
				// The id is reserved even if the check below rejects it. A candidate still owned
				// by a living finding is therefore not offered to later findings in this call
				// either.
				usedIds.add(candidate);

				// Now check that the finding id candidate doesn't map to an
				// already existing finding which is alive.
				// If it does, we have to break the mapping and calculate a new
				// id
				TrackedFinding existingFinding = trackedFindingsByIdIndex.getValue(candidate);
				// Reuse is allowed only if no finding holds the id or its holder is dead. A dead
				// finding's id is revived this way.
				if (existingFinding == null || existingFinding.getDeathCommit() != null) {
					// Blacklist entries follow the id only when an existing id is reused. New ids
					// start without one.
					transferBlacklistIfNeeded(candidate, blacklistIndex);
					return candidate;
				}
			}
		}
		// No candidate reached the threshold while free and unowned, so a fresh id is derived.
		return calculateId(finding, currentCommit);
	}

	/**
	 * Transfers an existing cross-branch blacklist entry for the given finding
	 * id to the given blacklist index, so that findings blacklisted on other
	 * branches stay ignored.
	 */
	private void transferBlacklistIfNeeded(String candidate, FindingBlacklistIndex blacklistIndex)
			throws StorageException {
		FindingBlacklistInfo blacklistInfo = crossBranchBlacklistIndex.getExistingBlacklistInfo(candidate);
		// Nothing is written when no cross-branch entry exists.
		if (blacklistInfo != null) {
			blacklistIndex.setValue(candidate, blacklistInfo);
		}
	}

	/**
	 * Approach used when a finding is new and not matched to any previous
	 * finding.
	 * We use the birth commit as part of the stable salt for the finding id. If
	 * the birth commit is on the default branch, we use only the timestamp as a
	 * salt. Otherwise, the service call format of the birth commit is used.
	 */
	private String calculateId(IndexFinding finding, CommitDescriptor birthCommit) {
		// On the default branch only the timestamp is used as salt, so the id does not depend on
		// the branch name there. Other branches use the full service call format.
		String birthMarker = birthCommit.toServiceCallFormat();
		if (defaultBranchName.equals(birthCommit.getBranchName())) {
			birthMarker = Long.toString(birthCommit.getTimestamp());
		}
		// For example, type "T", message "m", timestamp 1000 and location "a/B.java:10-20" are
		// hashed as "T:m:1000:a/B.java:10-20". The hex result is later decoded back to bytes by
		// persistFindingsCharacteristics.
		String md5Content = finding.getTypeId() + ":" +
				FindingDeltaUtils.getNormalizedFindingMessage(finding) + ":" +
				birthMarker + ":" +
				getFindingLocationDescription(finding);
		return Digester.createMD5Digest(md5Content);
	}

	/**
	 * Build a human-readable location description, often unique per finding,
	 * with which we generate new finding IDs.
	 */
	static String getFindingLocationDescription(IndexFinding finding) {
		ElementLocation location = finding.getLocation();
		StringBuilder description = new StringBuilder(location.getUniformPath());
		// Other location types add only the uniform path. The id then rests on type, message,
		// birth marker and statement path alone.
		if (location instanceof TextRegionLocation) {
			description.append(":").append(((TextRegionLocation) location).getRawStartOffset()).append("-")
					.append(((TextRegionLocation) location).getRawEndOffset());
		} else if (location instanceof QualifiedNameLocation) {
			description.append(":").append(((QualifiedNameLocation) location).getQualifiedName());
		}
		for (int i = 0; i < finding.getStatementPath().size(); i++) {
			StatementPathElement pathElement = finding.getStatementPath().get(i);
			// Every statement path element must carry a TextRegionLocation; any other type throws
			// ClassCastException here.
			TextRegionLocation pathElementLocation = (TextRegionLocation) pathElement.getLocation();
			// The element's position is included, so reordering the path yields a different id.
			// For example: ":0-desc-a/B.java-5-9-" followed by the predecessors.
			description.append(":").append(i).append("-").append(pathElement.getDescription()).append("-")
					.append(pathElementLocation.getUniformPath()).append("-")
					.append(pathElementLocation.getRawStartOffset()).append("-")
					.append(pathElementLocation.getRawEndOffset()).append("-")
					.append(StringUtils.concat(pathElement.getPredecessorPathElements()));
		}
		return description.toString();
	}

	/**
	 * Persist finding characteristics to be able to find findings by those
	 * characteristics in the future.
	 */
	public void persistFindingsCharacteristics(SetMap<UniformPath, TrackedFinding> findingsByUniformPath,
			Map<String, TrackedElement> trackedElementByUniformPath) throws StorageException {
		// All keys are collected first and written with one put at the end.
		List<byte[]> keys = new ArrayList<>();

		for (UniformPath uniformPath : findingsByUniformPath.getKeys()) {
			Set<TrackedFinding> findings = findingsByUniformPath.getCollection(uniformPath);
			// Paths without findings need no element, so the assertion below is never reached for
			// them.
			if (CollectionUtils.isNullOrEmpty(findings)) {
				continue;
			}

			TrackedElement element = trackedElementByUniformPath.get(uniformPath.toString());
			CCSMAssert.isNotNull(element, "No pre-loaded element found for " + uniformPath);

			for (TrackedFinding finding : findings) {
				CCSMAssert.isFalse(finding.getId().startsWith(TEMP_ID_PREFIX),
						"Not expected to encounter dummy IDs at this point!");
				// Ids must be hex strings at this point. The binary form keeps index keys short.
				byte[] binaryFindingId = StringUtils.decodeFromHex(finding.getId());
				for (EFindingIdentificationCriterion criterion : EFindingIdentificationCriterion.values()) {
					criterion.calculateCriterion(finding, element)
							.ifPresent(value -> keys.add(FindingIdentificationIndex.createKey(binaryFindingId,
									criterion, value)));
				}
			}
		}
		identificationIndex.persistCharacteristics(keys);
	}
}
