package com.melnevo.index.tracking;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.melnevo.index.blacklisting.BranchAgnosticFindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.tracking.algorithm.EFindingIdentificationCriterion;
import com.melnevo.index.tracking.algorithm.TrackedElement;
import com.melnevo.index.tracking.index.FindingIdentificationIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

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
import org.solmerio.lib.commons.collections.ByteArrayWrapper;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Interface in front of {@link FindingIdentificationIndex} to load ids as described in
 * {@link EFindingIdentificationCriterion} in bulk
 */
public class FindingIdManager implements ISolmeRioParameterObject {

	private static final String TEMP_ID_PREFIX = "TEMP_ID";

	/** Minimum number of matching criteria to deem two {@link TrackedFinding}s to be the same */
	private static final int MIN_MATCHING_CRITERIA = 3;

	/**
	 * Maximum number of findings resolved per round in determineIds.
	 */
	private static final int MAX_FINDING_TRACKING_BATCH_SIZE = 2000;

	/** {@link FindingIdentificationIndex} */
	@ASolmeRioFieldParameter(parameter = "finding-identification", attribute = "rw-index")
	public FindingIdentificationIndex identificationIndex;

	/** Reference to the blacklist index */
	@ASolmeRioFieldParameter(parameter = "x-finding-blacklist", attribute = "r-index")
	public BranchAgnosticFindingBlacklistIndex crossBranchBlacklistIndex;

	private String defaultBranchName;

	private int tempIdCounter = 0;

	private final Random random = new Random();

	/** Call to pass name of the default branch, which is used when calculating finding ids */
	public void init(String defaultBranchName) {
		this.defaultBranchName = defaultBranchName;
	}

	/**
	 * Returns a dummy temporary ID that is used for unresolved finding ids during tracking. Must be replaced with a
	 * real id before persisting.
	 */
	public String getNextTempId() {
		// The prefix lets persistFindingsCharacteristics detect ids that were never replaced. The
		// counter is per instance and is never reset.
		return TEMP_ID_PREFIX + tempIdCounter++;
	}

	/**
	 * Determines and updates IDs for all the given findings by reference
	 * 
	 * @param findings
	 *            to determine IDs for
	 * @param findingsAddedInBranch
	 *            findings that were previously added to this branch (prior tracking runs, live analysis uploads etc...)
	 * @param trackedElementByUniformPath
	 *            TrackedElements by Uniform Path
	 * @param currentCommit
	 *            CommitDescriptor used as birth commit for newly generated ids
	 * @param trackedFindingsByIdIndex
	 *            Index to retrieve existing findings from
	 * @param blacklistIndex
	 *            Index to copy cross-branch blacklist values into, if needed
	 */
	public void determineIds(List<TrackedFinding> findings, List<TrackedFinding> findingsAddedInBranch,
			Map<String, TrackedElement> trackedElementByUniformPath, CommitDescriptor currentCommit,
			TrackedFindingsByIdIndex trackedFindingsByIdIndex, FindingBlacklistIndex blacklistIndex)
			throws StorageException {
		Set<String> usedIds = CollectionUtils.mapToSet(findingsAddedInBranch, TrackedFinding::getId);

		List<String> findingIdsToMaybeBlacklist = new ArrayList<>();
		// Batches bound the number of keys and ids read from the indexes per round. The partitions
		// are views, so setId changes the caller's findings.
		for (List<TrackedFinding> findingSubList : Lists.partition(findings, MAX_FINDING_TRACKING_BATCH_SIZE)) {
			String[][] candidatesByFindingId = prepareCandidatesPerFindingMap(findingSubList,
					trackedElementByUniformPath);

			Map<String, TrackedFinding> existingCandidateFindingsById = retrieveExistingFindingsForCandidates(
					trackedFindingsByIdIndex, candidatesByFindingId);

			for (int i = 0; i < findingSubList.size(); i++) {
				// Row i of candidatesByFindingId belongs to finding i of this batch.
				findingSubList.get(i)
						.setId(determineBestId(candidatesByFindingId[i], findingSubList.get(i), trackedFindingsByIdIndex,
								currentCommit, usedIds, existingCandidateFindingsById, findingIdsToMaybeBlacklist));
			}
		}

		// Runs once after all batches, over every reused id.
		transferBlacklistIfNeeded(findingIdsToMaybeBlacklist, blacklistIndex);
	}

	/**
	 * Loads and returns {@link TrackedFinding} objects for the given candidate IDs. Existing objects are returned in
	 * the map, whereas missing/invalid IDs are not present in the returned map.
	 */
	private static Map<String, TrackedFinding> retrieveExistingFindingsForCandidates(
			TrackedFindingsByIdIndex trackedFindingsByIdIndex, String[][] candidatesByFindingId)
			throws StorageException {
		var allIds = new HashSet<String>();
		for (String[] candidates : candidatesByFindingId) {
			// Findings without any candidate have a null row.
			if (candidates != null) {
				for (String candidate : candidates) {
					allIds.add(candidate);
				}
			}
		}
		List<String> allPossibleExistingFindingIds = new ArrayList<>(allIds);
		List<TrackedFinding> results = trackedFindingsByIdIndex.getValues(allPossibleExistingFindingIds);
		// Ids unknown to the index come back as null and are dropped, so a missing map entry means
		// "no existing finding".
		return results.stream().filter(Objects::nonNull)
				.collect(Collectors.toMap(TrackedFinding::getId, finding -> finding));
	}

	/**
	 * Prepares, as a raw 2-dim array that is fastest to query later, a map of all possible finding IDs per given
	 * finding. In 2-dim array we have as first dimension the finding number (same as index in given list, #i), and the
	 * second-dimension for possible IDs.
	 */
	private String[][] prepareCandidatesPerFindingMap(List<TrackedFinding> findings,
			Map<String, TrackedElement> trackedElementByUniformPath) throws StorageException {
		List<String>[] allPossibleIds = retrievePossibleIdLists(findings, trackedElementByUniformPath);

		String[][] candidatesByFindingId = new String[findings.size()][];

		for (int i = 0; i < findings.size(); i++) {
			CounterSet<String> idCandidates = new CounterSet<>();
			for (int j = 0; j < EFindingIdentificationCriterion.values().length; j++) {
				// Flat layout of allPossibleIds: with, for example, four criteria, finding 2's
				// criterion 1 sits at 2 * 4 + 1 = 9. This must match the order in which
				// retrievePossibleIdLists advances currentIndex.
				idCandidates.incAll(allPossibleIds[i * EFindingIdentificationCriterion.values().length + j]);
			}
			// Only keep IDs that appear at least MIN_MATCHING_CRITERIA times
			idCandidates.removeIf((key, value) -> value < MIN_MATCHING_CRITERIA);

			if (!idCandidates.getKeys().isEmpty()) {
				// Candidates are ordered by how many criteria matched, so determineBestId tries
				// the strongest match first. The entry stays null when no id reached
				// MIN_MATCHING_CRITERIA.
				candidatesByFindingId[i] = idCandidates.getKeysByValueDescending().toArray(new String[0]);
			}
		}
		return candidatesByFindingId;
	}

	/**
	 * Reads a list of all previous finding IDs per finding and criterion.<br/>
	 * The array is indexed by the finding's index in the given list times the number of criteria plus the criterion's
	 * position, and each entry contains all finding ids that were found for this
	 * {@link EFindingIdentificationCriterion} & value.
	 * 
	 * Also makes sure that IDs are read only once from the Db index, even if multiple findings have the same criterion
	 * values for a particular criterion.
	 */
	@Nonnull
	private List<String>[] retrievePossibleIdLists(List<TrackedFinding> findings,
			Map<String, TrackedElement> trackedElementByUniformPath) throws StorageException {
		ListMap<ByteArrayWrapper, Integer> keyDeduplicationMap = new ListMap<>();
		List<Integer> skippedIndexes = new ArrayList<>();

		int currentIndex = 0;
		for (TrackedFinding finding : findings) {
			TrackedElement element = trackedElementByUniformPath.get(finding.getLocation().getUniformPath());
			// Every finding's path must be present in trackedElementByUniformPath, since criteria
			// are computed against that element.
			CCSMAssert.isNotNull(element,
					"Expected element to be present for " + finding.getLocation().getUniformPath());
			for (EFindingIdentificationCriterion criterion : EFindingIdentificationCriterion.values()) {
				Optional<String> value = criterion.calculateCriterion(finding, element);
				if (value.isEmpty()) {
					// The index advances for skipped criteria too, so every later position stays
					// aligned with finding * criteria + criterion.
					skippedIndexes.add(currentIndex++);
				} else {
					keyDeduplicationMap
							.add(new ByteArrayWrapper(FindingIdentificationIndex.createKey(criterion, value.get())),
									currentIndex++);
				}
			}
		}

		// Fixes the key order once. The same list is both queried and used to map each result
		// back, so result i belongs to key i.
		List<byte[]> criterionAndValueKeys = new ArrayList<>(
				CollectionUtils.map(keyDeduplicationMap.getKeys(), ByteArrayWrapper::getBytes));

		List<List<String>> findingIdsForCriterionValue = identificationIndex
				.getFindingIdsForCriterionValues(criterionAndValueKeys);
		return recreateFullPossibleIdLists(keyDeduplicationMap, skippedIndexes, currentIndex, criterionAndValueKeys,
				findingIdsForCriterionValue);
	}

	/**
	 * Takes the id lists for criterion+value combinations as well as the criterion+value combinations themselves
	 * retrieved from the Map to match the id lists for finding ids for each position (because one criterion+value might
	 * occur multiple times for different positions)
	 */
	@Nonnull
	@VisibleForTesting
	static List<String>[] recreateFullPossibleIdLists(ListMap<ByteArrayWrapper, Integer> keyDeduplicationMap,
			List<Integer> skippedIndexes, int currentIndex, List<byte[]> criterionAndValueKeys,
			List<List<String>> findingIdsForCriterionValue) {
		@SuppressWarnings("unchecked")
		List<String>[] reconstructedResult = new List[currentIndex];
		for (int i = 0; i < criterionAndValueKeys.size(); i++) {
			// One criterion+value key may serve several positions, for example two findings with
			// an equal value, so it was read only once and is fanned out here.
			List<Integer> entries = keyDeduplicationMap.getCollection(new ByteArrayWrapper(criterionAndValueKeys.get(i)));
			for (int entry : entries) {
				reconstructedResult[entry] = findingIdsForCriterionValue.get(i);
			}
		}
		// unknown element, no identification possible
		for (int skippedIndex : skippedIndexes) {
			// Skipped positions get an empty list rather than null, so incAll in
			// prepareCandidatesPerFindingMap never sees a missing entry.
			reconstructedResult[skippedIndex] = CollectionUtils.emptyList();
		}
		return reconstructedResult;
	}

	/**
	 * Determines the best ID for this finding based on the best available Id strategy.
	 * <ul>
	 * <li>The first unused candidate id that belongs to no existing finding or to a dead finding is reused and noted
	 * for a possible blacklist transfer.
	 * <li>If no such candidate exists, a new id is generated.
	 * <li>In any case the determined finding id must not appear in the given list of used ids
	 * </ul>
	 * 
	 * The chosen finding id is registered in internal flyweight records (<code>usedIds</code> and
	 * <code>existingFindings</code>) to avoid re-performing this determination during one batch assignment.
	 */
	private String determineBestId(String[] idCandidates, TrackedFinding finding,
			TrackedFindingsByIdIndex trackedFindingsByIdIndex, CommitDescriptor birthCommit, Set<String> usedIds,
			Map<String, TrackedFinding> existingFindings,
			List<String> findingIdToMaybeBlacklist) throws StorageException {
		if (idCandidates != null) {
			for (String candidateId : idCandidates) {
				// usedIds spans all batches and starts with the ids already added in this branch,
				// so no id is handed out twice in one run.
				if (!usedIds.contains(candidateId)) {
					// The candidate is marked used even when rejected below, so it is not checked
					// again for a later finding.
					usedIds.add(candidateId);
					TrackedFinding existingFinding = existingFindings.get(candidateId);
					// Only an id that is free or whose finding has died may be reused. A live
					// finding keeps its id.
					if (existingFinding == null || existingFinding.getDeathCommit() != null) {
						findingIdToMaybeBlacklist.add(candidateId);
						// Records the claim in this batch's map.
						existingFindings.put(candidateId, finding);
						return candidateId;
					}
				}
			}
		}
		return generateNewUnusedId(finding, trackedFindingsByIdIndex, birthCommit, usedIds);
	}

	/**
	 * @return a newly generated, unused ID using a random salt the given {@link TrackedFinding}, checking with the
	 *         {@link TrackedFindingsByIdIndex} and usedIds map if this ID was not used before
	 */
	private String generateNewUnusedId(TrackedFinding finding, TrackedFindingsByIdIndex trackedFindingsByIdIndex,
			CommitDescriptor birthCommit, Set<String> usedIds) throws StorageException {
		int salt = 0;
		while (true) { // only left once an unused ID is found
			// The first attempt uses salt 0, giving the unsalted, reproducible id. Later attempts
			// use random salts.
			String calculated = calculateId(finding, birthCommit, salt);
			salt = random.nextInt();
			// A random salt of 0 reproduces the unsalted id, which is rejected here because it is
			// already in usedIds.
			if (usedIds.contains(calculated)) {
				continue;
			}
			// Added before the index lookup so an id that exists in the index is not tried again.
			usedIds.add(calculated);
			TrackedFinding existingFinding = trackedFindingsByIdIndex.getValue(calculated);
			if (existingFinding == null) {
				return calculated;
			}
		}
	}

	/**
	 * Retrieves finding blacklist entries from all other branches to check, if any of the given finding ids need to be
	 * copied over into this branch.
	 */
	private void transferBlacklistIfNeeded(List<String> previouslyExistingFindingIds,
			FindingBlacklistIndex blacklistIndex) throws StorageException {
		List<FindingBlacklistInfo> blacklistInfos = crossBranchBlacklistIndex
				.getExistingBlacklistInfos(previouslyExistingFindingIds);
		PairList<String, FindingBlacklistInfo> newBlackListInfos = new PairList<>();
		for (int i = 0; i < previouslyExistingFindingIds.size(); i++) {
			// Relies on the result list being positionally aligned with the given ids, with null
			// for ids without a blacklist entry.
			if (blacklistInfos.get(i) != null) {
				newBlackListInfos.add(previouslyExistingFindingIds.get(i), blacklistInfos.get(i));
			}
		}
		blacklistIndex.setValues(newBlackListInfos);
	}

	/**
	 * Calculates an ID for {@link IndexFinding} finding in the birth commit.
	 * 
	 * @param salt
	 *            Salt to add to the id if not equal to 0
	 */
	private String calculateId(IndexFinding finding, CommitDescriptor birthCommit, int salt) {
		String birthMarker = birthCommit.toServiceCallFormat();
		// init must have been called first, otherwise defaultBranchName is null here. On the
		// default branch only the timestamp marks the birth, so the id does not include the branch
		// name.
		if (defaultBranchName.equals(birthCommit.getBranchName())) {
			birthMarker = Long.toString(birthCommit.getTimestamp());
		}

		String md5Content = finding.getTypeId() + ":" + FindingDeltaUtils.getNormalizedFindingMessage(finding) + ":"
				+ birthMarker + ":" + getFindingLocationDescription(finding);
		// Salt 0 adds nothing, so unsalted ids stay stable across runs.
		if (salt != 0) {
			md5Content += ":" + salt;
		}
		return Digester.createMD5Digest(md5Content);
	}

	/** Returns a textual description of a IndexFinding location. */
	static String getFindingLocationDescription(IndexFinding finding) {
		ElementLocation location = finding.getLocation();
		StringBuilder description = new StringBuilder(location.getUniformPath());
		if (location instanceof TextRegionLocation) {
			description.append(":").append(((TextRegionLocation) location).getRawStartOffset()).append("-")
					.append(((TextRegionLocation) location).getRawEndOffset());
		} else if (location instanceof QualifiedNameLocation) {
			description.append(":").append(((QualifiedNameLocation) location).getQualifiedName());
		}
		for (int i = 0; i < finding.getStatementPath().size(); i++) {
			StatementPathElement pathElement = finding.getStatementPath().get(i);
			// Statement path elements are expected to carry text region locations. Any other
			// location type fails this cast.
			TextRegionLocation pathElementLocation = (TextRegionLocation) pathElement.getLocation();
			// The element index i is part of the text, so reordering the path changes the id.
			description.append(":").append(i).append("-").append(pathElement.getDescription()).append("-")
					.append(pathElementLocation.getUniformPath()).append("-")
					.append(pathElementLocation.getRawStartOffset()).append("-")
					.append(pathElementLocation.getRawEndOffset()).append("-")
					.append(StringUtils.concat(pathElement.getPredecessorPathElements()));
		}
		return description.toString();
	}

	/**
	 * Stores characteristics of findings given by iterating all of them and their uniform paths, storing the
	 * {@link EFindingIdentificationCriterion} available for those findings and ids.
	 */
	public void persistFindingsCharacteristics(SetMap<UniformPath, TrackedFinding> findingsByUniformPath,
			Map<String, TrackedElement> trackedElementByUniformPath) throws StorageException {
		SetMap<ByteArrayWrapper, ByteArrayWrapper> keysAndFindingIds = new SetMap<>();

		for (UniformPath uniformPath : findingsByUniformPath.getKeys()) {
			Set<TrackedFinding> findings = findingsByUniformPath.getCollection(uniformPath);
			// Paths without findings are skipped before the element lookup, so they need no
			// pre-loaded element.
			if (CollectionUtils.isNullOrEmpty(findings)) {
				continue;
			}
			TrackedElement element = trackedElementByUniformPath.get(uniformPath.toString());
			CCSMAssert.isNotNull(element, "No pre-loaded element found for " + uniformPath + ". Findings were: "
					+ StringUtils.concat(findings, "\n"));
			for (TrackedFinding finding : findings) {
				// Temporary ids are not hex and would fail decoding below, so each must have been
				// replaced by determineIds before persisting.
				CCSMAssert.isFalse(finding.getId().startsWith(TEMP_ID_PREFIX),
						"Not expected to encounter dummy IDs at this point!");
				// Ids are hex MD5 digests from calculateId or reused candidates, and are stored in
				// their binary form.
				byte[] binaryFindingId = StringUtils.decodeFromHex(finding.getId());
				for (EFindingIdentificationCriterion criterion : EFindingIdentificationCriterion.values()) {
					criterion.calculateCriterion(finding, element).ifPresent(value -> keysAndFindingIds.add(
							new ByteArrayWrapper(FindingIdentificationIndex.createKey(criterion, value)),
							new ByteArrayWrapper(binaryFindingId)));
				}
			}
		}
		identificationIndex.mergeCharacteristics(keysAndFindingIds);
	}

}
