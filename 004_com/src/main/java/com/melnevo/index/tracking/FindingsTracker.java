package com.melnevo.index.tracking;

import com.google.common.base.Functions;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.code_change.CodeChangeIndex;
import com.melnevo.index.metrics.FindingsCountMetricUtils;
import com.melnevo.index.tracking.algorithm.FindingsTrackingAlgorithm;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.commons.findings.StatementPathElement;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.core.ISolmeRioProcessorInfo;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.findings.DerivedFindingsIndex;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsIndexBase;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Tracks findings over multiple revisions. */
@ASolmeRioProcessor(description = "Tracks findings over multiple revisions.")
public class FindingsTracker extends SolmeRioProcessorBase {

	/** The commit of the revision currently processed. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/** The history index. */
	@ASolmeRioFieldParameter(parameter = "elementhistory", attribute = "r-index", description = "The history index.")
	public ElementHistoryIndex historyIndex;

	/** The index to store finding churn lists. */
	@ASolmeRioFieldParameter(parameter = "finding-churn-list", attribute = "rw-index", description = "The index to store finding churn lists.")
	public FindingChurnListIndex findingChurnListIndex;

	/** The index to store the finding churn counts. */
	@ASolmeRioFieldParameter(parameter = "finding-churn-count", attribute = "rw-index", description = "The index to store the finding churn counts.")
	public FindingChurnCountIndex findingChurnCountIndex;

	/** The index to read code changes from. */
	@ASolmeRioFieldParameter(parameter = "code-change", attribute = "r-index", description = "The index to read code changes from.")
	public CodeChangeIndex codeChangeIndex;

	/** The index to read commit information from. */
	@ASolmeRioFieldParameter(parameter = "commit-descriptors", attribute = "r-index", description = "The index to read commit information from.")
	public CommitDescriptorIndex commitDescriptorIndex;

	/** The metric index to write the findings count to. */
	@ASolmeRioFieldParameter(parameter = "metrics", attribute = "rw-index", description = "The metric index to write the findings count to.")
	public MetricsIndex metricsIndex;

	/** The finding index to read findings from */
	private FindingsIndex plainFindingsIndex;

	/**
	 * Index holding derived findings; on a match they are attached as sibling locations to plain
	 * findings.
	 */
	private DerivedFindingsIndex derivedFindingsIndex;

	/**
	 * Changes in the plain findings index; its keys are merged into the key sets in init().
	 */
	private KeyDelta plainFindingsDelta;

	/**
	 * Changes in the derived findings index; its keys are merged into the key sets in init().
	 */
	private KeyDelta derivedFindingsDelta;

	/** Set of added and changed findings keys */
	private Set<String> allAddedFindingsKeys;

	/** Set of deleted findings keys */
	private Set<String> allDeletedFindingsKeys;

	/** Index in which the tracked findings are stored. */
	private TrackedFindingsIndex trackedFindingsIndex;

	/** Index in which the tracked findings are stored from the (parent) branches. */
	private List<TrackedFindingsIndex> previousTrackedFindingsIndexes;

	/** Index in which the tracked findings by ID are stored. */
	private TrackedFindingsByIdIndex trackedFindingsByIdIndex;

	/** Index in which the tracked findings by ID are stored from the (parent) branches. */
	private List<TrackedFindingsByIdIndex> previousTrackedFindingsByIdIndexes;

	/** Index which was scanned for the newly tracked findings. */
	private TokenElementIndex changedContentIndex;

	/** Baseline indexes for tracking. */
	private TokenElementIndex baselineContentIndex;

	/**
	 * The baseline content indexes, not just the first baseline content index. This is only used for merge commits.
	 */
	private List<TokenElementIndex> baselineContentIndexes;

	/** The index used for reading the blacklisted findings from. */
	@ASolmeRioFieldParameter(parameter = "finding-blacklist", attribute = "r-index", description = "The index used for reading the blacklisted findings from.")
	public FindingBlacklistIndex blacklistIndex;

	/** The name of the default branch. */
	private String defaultBranchName;

	/**
	 * @param findingsIndex
	 *            The findings index containing the findings to track.
	 * @param findingsChanges
	 *            The delta of the findings index.
	 */
	@ASolmeRioParameter(name = "findings", minOccurrences = 1, maxOccurrences = 1, description = "The reference to the findings that are to be tracked.")
	public void setFindings(
			@ASolmeRioAttribute(name = "r-index", description = "The index containing the findings.") FindingsIndex findingsIndex,
			@ASolmeRioAttribute(name = "delta", description = "The changes in the findings index.") KeyDelta findingsChanges) {
		this.plainFindingsIndex = findingsIndex;
		this.plainFindingsDelta = findingsChanges;
	}

	/**
	 * @param findingsIndex
	 *            The derived findings index containing the findings to track.
	 * @param findingsChanges
	 *            The delta of the findings index.
	 */
	@ASolmeRioParameter(name = "derived-findings", minOccurrences = 1, maxOccurrences = 1, description = "The reference to the derived findings that are to be tracked.")
	public void setDerivedFindings(
			@ASolmeRioAttribute(name = "r-index", description = "The index containing the findings.") DerivedFindingsIndex findingsIndex,
			@ASolmeRioAttribute(name = "delta", description = "The changes in the findings index.") KeyDelta findingsChanges) {
		this.derivedFindingsIndex = findingsIndex;
		this.derivedFindingsDelta = findingsChanges;
	}

	/**
	 * @param trackedFindingsIndex
	 *            The tracked findings index. Will be filled with the tracked findings.
	 * @param previousTrackedFindingsIndexes
	 *            The baseline tracked findings indexes. Are used to correlate and track findings.
	 */
	@ASolmeRioParameter(name = "tracked-findings", minOccurrences = 1, maxOccurrences = 1, description = "The tracked findings index.")
	public void setTrackedFindingsIndex(
			@ASolmeRioAttribute(name = "rw-index", description = "The tracked findings index.") TrackedFindingsIndex trackedFindingsIndex,
			@ASolmeRioAttribute(name = "r-all-parent-indexes", description = "The previous tracked findings indexes.") TrackedFindingsIndex[] previousTrackedFindingsIndexes) {
		this.trackedFindingsIndex = trackedFindingsIndex;
		// Entry 0 is the baseline of the regular tracking; the remaining entries belong to merged
		// branches.
		this.previousTrackedFindingsIndexes = Arrays.asList(previousTrackedFindingsIndexes);
	}

	/**
	 * @param trackedFindingsByIdIndex
	 *            The tracked findings by ID index. Will be filled with the tracked findings.
	 * @param previousTrackedFindingsByIdIndexes
	 *            The baseline tracked findings by ID indexes. Are used to correlate and track findings.
	 */
	@ASolmeRioParameter(name = "tracked-findings-by-id", minOccurrences = 1, maxOccurrences = 1, description = "The tracked findings by ID index.")
	public void setTrackedFindingsByIdIndex(
			@ASolmeRioAttribute(name = "rw-index", description = "The index to store the tracked findings accessible via their ID.") TrackedFindingsByIdIndex trackedFindingsByIdIndex,
			@ASolmeRioAttribute(name = "r-all-parent-indexes", description = "The previous tracked findings by ID indexes.") TrackedFindingsByIdIndex[] previousTrackedFindingsByIdIndexes) {
		this.trackedFindingsByIdIndex = trackedFindingsByIdIndex;
		this.previousTrackedFindingsByIdIndexes = Arrays.asList(previousTrackedFindingsByIdIndexes);
	}

	/**
	 * @param changedContentIndex
	 *            Contains the token element information for this revision. Is used to search for the location where the
	 *            findings should be tracked to.
	 * @param baselineContentIndexes
	 *            The index for the parent revision or branches. Is used to correlate and track findings.
	 */
	@ASolmeRioParameter(name = "content", minOccurrences = 1, maxOccurrences = 1, description = "The content information.")
	public void setContentIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The raw store.") TokenElementIndex changedContentIndex,
			@ASolmeRioAttribute(name = "r-all-parent-indexes", description = "The parent revisions of the store.") TokenElementIndex[] baselineContentIndexes) {
		this.changedContentIndex = changedContentIndex;
		this.baselineContentIndexes = Arrays.asList(baselineContentIndexes);
		// With no parent, tracking compares the revision against itself.
		if (this.baselineContentIndexes.isEmpty()) {
			// If no baseline content index is provided, assume this is the first commit, and assume the baseline and
			// changed content indexes are identical.
			this.baselineContentIndex = changedContentIndex;
		} else {
			// The first parent is the regular baseline; the others are used only for merge
			// tracking.
			this.baselineContentIndex = this.baselineContentIndexes.get(0);
		}
	}

	/** Initializes some fields of the processor. */
	private void init() throws StorageException {
		defaultBranchName = commitDescriptorIndex.getDefaultBranchName();

		// Plain and derived keys are merged, so a partition changed in either delta is handled for
		// both indexes.
		allAddedFindingsKeys = CollectionUtils.unionSet(plainFindingsDelta.getAddedOrChangedKeysAsStrings(),
				derivedFindingsDelta.getAddedOrChangedKeysAsStrings());
		allDeletedFindingsKeys = CollectionUtils.unionSet(plainFindingsDelta.getDeletedKeysAsStrings(),
				derivedFindingsDelta.getDeletedKeysAsStrings());
	}

	/**
	 * Order matters: tracking mutates baseline findings, merge tracking reads and updates the
	 * churn list, and persisting uses the results of all earlier steps.
	 */
	@Override
	public Void process() throws SolmeRioException {
		// Must run first: the key sets and the default branch name are read by all later steps.
		init();

		// uniform path -> changed findings
		SetMap<UniformPath, TrackedFinding> changedFindingsForUniformPath = createChangedFindingsForUniformPathMap();

		SetMap<UniformPath, TrackedFinding> baselineFindingsForUniformPath = fetchBaselineFindingsForUniformPath();
		// uniform path -> unchanged evolved findings
		SetMap<UniformPath, TrackedFinding> unchangedFindingsForUniformPath = filterUnchangedPartitionsForUniformPath(
				baselineFindingsForUniformPath);

		// Remove all unchanged findings as we don't want to track them
		for (UniformPath uniformPath : unchangedFindingsForUniformPath.getKeys()) {
			// Findings in unchanged partitions are kept out of tracking. They are persisted
			// unchanged through unchangedFindingsForUniformPath.
			Set<TrackedFinding> findings = baselineFindingsForUniformPath.getCollection(uniformPath);
			findings.removeAll(unchangedFindingsForUniformPath.getCollection(uniformPath));
		}
		Set<TrackedFinding> baselineFindings = baselineFindingsForUniformPath.getValues();
		Set<TrackedFinding> changedFindings = changedFindingsForUniformPath.getValues();
		// This returns a list of pairs of matching baseline and changed findings.
		PairList<TrackedFinding, TrackedFinding> tracked = createTrackingAlgorithm().performTracking(baselineFindings,
				changedFindings);
		// This runs before the added and removed sets are formed. Only matched baseline findings
		// get the new location; removed findings keep their old one.
		synchronizeLocationAndTimestamp(tracked);

		// If a finding is in changedFindings but not in tracked this means it was added
		Set<TrackedFinding> addedFindings = CollectionUtils.differenceSet(changedFindings, tracked.extractSecondList());
		// If a finding is in baselineFindings but not in tracked this means it was deleted
		Set<TrackedFinding> removedFindings = CollectionUtils.differenceSet(baselineFindings,
				tracked.extractFirstList());

		// Merge tracking may later overwrite this with the death commit from a merged branch.
		removedFindings.forEach(finding -> finding.setDeathCommit(commit));

		// The first list holds the matched baseline findings, already moved to their new
		// locations.
		FindingChurnList churnList = createChurnList(tracked.extractFirstList(), addedFindings, removedFindings);

		PairList<TrackedFinding, TrackedFinding> trackedOverMerge = performMergeTracking(changedFindingsForUniformPath,
				churnList);

		// Collectors.toMap throws IllegalStateException on a duplicate key, so each changed
		// finding ID may appear at most once across the regular and the merge pairs together.
		Map<String, TrackedFinding> baselineFindingForChangedId = createBaselineFindingForChangedIdMap(tracked,
				trackedOverMerge);
		// These are the fresh IDs that matched findings give up in favour of their baseline IDs.
		// persistResults deletes them from the by-ID index.
		Set<String> changedFindingIds = baselineFindingForChangedId.keySet();
		// differenceSet leaves the fresh IDs of unmatched changed findings. Any of them already
		// present in the by-ID index is reported as a collision; tracking still continues.
		checkForCollisions(changedFindings, changedFindingIds);

		SetMap<UniformPath, TrackedFinding> updatedChangedFindingsForUniformPath = integrateTrackingInformation(
				changedFindingsForUniformPath, baselineFindingForChangedId);

		persistResults(changedFindingIds, churnList, updatedChangedFindingsForUniformPath,
				unchangedFindingsForUniformPath);

		return null;
	}

	/** Creates the tracking algorithm which should be used in this processor. */
	private FindingsTrackingAlgorithm createTrackingAlgorithm() {
		ISolmeRioProcessorInfo processorInfo = getProcessorInfo();
		return FindingsTrackingAlgorithm.createTrackingAlgorithm(commit, changedContentIndex, baselineContentIndex,
				historyIndex, processorInfo.getProfilingMonitor(), processorInfo.getLogger());
	}

	/** Creates the merge tracker tracking algorithm which should be used in this processor. */
	private FindingsTrackingAlgorithm createMergeTrackingAlgorithm(int branchIndex) throws AssertionError {
		// Index 0 is valid too, but performMergeTracking only passes indexes from 1 upward.
		CCSMAssert.isTrue(baselineContentIndexes.size() > branchIndex, "Received invalid branch index");
		ISolmeRioProcessorInfo processorInfo = getProcessorInfo();
		return FindingsTrackingAlgorithm.createMergeTrackingAlgorithm(commit, changedContentIndex,
				baselineContentIndexes.get(branchIndex), historyIndex, processorInfo.getProfilingMonitor(),
				processorInfo.getLogger());
	}

	/**
	 * Computes the changed plain and derived findings. Derived findings get attached as sibling locations to their
	 * matching plain findings.
	 */
	private SetMap<UniformPath, TrackedFinding> createChangedFindingsForUniformPathMap() throws StorageException {
		// Passing null skips sibling attachment; only derived findings are linked to plain ones.
		SetMap<UniformPath, TrackedFinding> changedPlainFindings = computeChangedFindingsForUniformPath(
				plainFindingsIndex, plainFindingsDelta, null);
		Map<String, Set<TrackedFinding>> groupedPlainFindings = changedPlainFindings.getValues().stream()
				.collect(Collectors.groupingBy(FindingsTracker::makeGroupingKey, Collectors.toSet()));
		// This must run after the grouping above, because attachReverseSibling adds sibling
		// locations to the plain findings held in groupedPlainFindings.
		SetMap<UniformPath, TrackedFinding> changedDerivedFindings = computeChangedFindingsForUniformPath(
				derivedFindingsIndex, derivedFindingsDelta, groupedPlainFindings);
		return new SetMap<>(changedPlainFindings, changedDerivedFindings);
	}

	/** Reads the baseline findings for all uniform paths with added, changed or deleted findings. */
	private SetMap<UniformPath, TrackedFinding> fetchBaselineFindingsForUniformPath() throws StorageException {
		List<UniformPath> allUniformPaths = new ArrayList<>(CollectionUtils.unionSet(
				PartitionIndexBase.splitKeysAsUniformPaths(allAddedFindingsKeys).getValues(),
				PartitionIndexBase.splitKeysAsUniformPaths(allDeletedFindingsKeys).getValues()));
		// This reads the tracked findings index before persistResults writes to it, so it still
		// returns the state from before this commit.
		return FindingsCountMetricUtils.createPathToFindingsMap(trackedFindingsIndex, allUniformPaths);
	}

	/**
	 * Returns the baseline findings which reside in partitions that were not changed for their uniform path.
	 */
	private SetMap<UniformPath, TrackedFinding> filterUnchangedPartitionsForUniformPath(
			SetMap<UniformPath, TrackedFinding> baselineFindingsForUniformPath) {
		ListMap<String, UniformPath> uniformPathsForPartitionList = PartitionIndexBase
				.splitKeysAsUniformPaths(CollectionUtils.unionSet(allAddedFindingsKeys, allDeletedFindingsKeys));

		SetMap<UniformPath, String> changedPartitionsForUniformPath = new SetMap<>();
		for (String partition : uniformPathsForPartitionList.getKeys()) {
			List<UniformPath> uniformPaths = uniformPathsForPartitionList.getCollection(partition);
			for (UniformPath uniformPath : uniformPaths) {
				changedPartitionsForUniformPath.add(uniformPath, partition);
			}
		}

		SetMap<UniformPath, TrackedFinding> findingsInUnchangedPartitionsForUniformPath = new SetMap<>();
		for (UniformPath uniformPath : baselineFindingsForUniformPath.getKeys()) {
			Set<TrackedFinding> baselineFindings = baselineFindingsForUniformPath.getCollection(uniformPath);
			if (baselineFindings == null) {
				continue;
			}
			// getCollection never yields null here. Every baseline path came from the same added
			// and deleted keys that filled changedPartitionsForUniformPath.
			Set<TrackedFinding> findingsInUnchangedPartitions = CollectionUtils.filterToSet(baselineFindings,
					finding -> !changedPartitionsForUniformPath.getCollection(uniformPath)
							.contains(finding.getFindingIndexPartition()));
			findingsInUnchangedPartitionsForUniformPath.addAll(uniformPath, findingsInUnchangedPartitions);
		}
		return findingsInUnchangedPartitionsForUniformPath;
	}

	/**
	 * Creates the churn list for the current commit. Findings in changed code are only determined for non-merge
	 * commits.
	 */
	private FindingChurnList createChurnList(List<TrackedFinding> matchedFindings, Set<TrackedFinding> addedFindings,
			Set<TrackedFinding> removedFindings) throws StorageException {
		FindingChurnList churnList = new FindingChurnList(commit);
		churnList.addAddedFindings(addedFindings);
		churnList.addRemovedFindings(removedFindings);
		// Merge commits get no findings-in-changed-code entries, only added and removed findings.
		if (!commitDescriptorIndex.getCommit(commit).isMergeCommit()) {
			churnList.addFindingsInChangedCode(codeChangeIndex.reduceToFindingsInChangedCode(matchedFindings,
					commit.getTimestamp(), getLogger()));
		}
		return churnList;
	}

	/**
	 * Make sure the locations and analysis timestamp are up to date. Without this, all findings from unchanged
	 * partitions would stay at the location of the commit when they were first found, but may have moved due to changes
	 * to the file that was not inside a partition.
	 */
	private static void synchronizeLocationAndTimestamp(PairList<TrackedFinding, TrackedFinding> tracked) {
		tracked.forEach((final TrackedFinding baselineFinding, final TrackedFinding changedFinding) -> {
			baselineFinding.setLocation(changedFinding.getLocation());
			baselineFinding.setAnalysisTimestamp(changedFinding.getAnalysisTimestamp());
		});
	}

	/** Returns a mapping from changedFinding IDs to baselineFindings. */
	@SafeVarargs
	private static Map<String, TrackedFinding> createBaselineFindingForChangedIdMap(
			PairList<TrackedFinding, TrackedFinding>... trackedFindingsLists) {

		return Arrays.asList(trackedFindingsLists).stream().flatMap(PairList::stream)
				.collect(Collectors.toMap(pair -> pair.getSecond().getId(), Pair::getFirst));
	}

	/**
	 * Merge tracker findings can simply be attached to the finding on the parent branch. This method determines which
	 * findings were associated with a parent branch. From this list, we determine all findings that must be checked for
	 * sibling matches.
	 */
	private PairList<TrackedFinding, TrackedFinding> performMergeTracking(
			SetMap<UniformPath, TrackedFinding> changedFindingsForUniformPath, FindingChurnList churnList)
			throws SolmeRioException {
		PairList<TrackedFinding, TrackedFinding> tracked = new PairList<>();

		List<UniformPath> affectedUniformPaths = new ArrayList<>(changedFindingsForUniformPath.getKeys());

		// The first parent is the baseline of the regular tracking, the remaining ones are the merged branches.
		for (int i = 1; i < previousTrackedFindingsIndexes.size(); i++) {
			// An added finding that matches a finding on a merged branch was not really born in
			// the merge. The pair lets it keep that branch's ID and birth commit.
			PairList<TrackedFinding, TrackedFinding> findingsAddedInBranch = trackFindingsAddedInBranch(i,
					affectedUniformPaths, churnList.getAddedFindings());
			tracked.addAll(findingsAddedInBranch);
			churnList.registerFindingsAddedInBranch(findingsAddedInBranch);

			// Removed findings are correlated by ID only, against the by-ID index of the merged
			// branch.
			PairList<TrackedFinding, TrackedFinding> findingsRemovedInBranch = trackFindingsRemovedInBranch(
					i, churnList.getRemovedFindings());
			tracked.addAll(findingsRemovedInBranch);
			churnList.registerFindingsRemovedInBranch(findingsRemovedInBranch);
		}

		// Make sure the locations and analysis timestamp are up to date.
		synchronizeLocationAndTimestamp(tracked);

		return tracked;
	}

	/** Track the findings added in some branch onto other branches. */
	private PairList<TrackedFinding, TrackedFinding> trackFindingsAddedInBranch(int branchIndex,
			List<UniformPath> affectedUniformPaths, Collection<TrackedFinding> addedFindings) throws SolmeRioException {
		// Paths without findings on that branch come back as null lists and are filtered out.
		List<ArrayList<TrackedFinding>> parentFindingsLists = previousTrackedFindingsIndexes.get(branchIndex)
				.getValuesForUniformPaths(affectedUniformPaths);
		Set<TrackedFinding> parentFindings = parentFindingsLists.stream().filter(Objects::nonNull)
				.flatMap(Collection::stream).collect(Collectors.toSet());

		return createMergeTrackingAlgorithm(branchIndex).performTracking(parentFindings, addedFindings, true);
	}

	/** Track the findings removed in some branch onto other branches. */
	private PairList<TrackedFinding, TrackedFinding> trackFindingsRemovedInBranch(int branchIndex,
			Collection<TrackedFinding> removedFindings) throws SolmeRioException {
		// IDs unknown on that branch come back as null entries and are dropped.
		List<TrackedFinding> allPreviousFindings = CollectionUtils
				.filterNullEntries(previousTrackedFindingsByIdIndexes.get(branchIndex)
						.getValues(CollectionUtils.map(removedFindings, TrackedFinding::getId)));
		return correlateRemovedFindingsById(allPreviousFindings, removedFindings);
	}

	/**
	 * From a list of previously tracked findings on some branch, we only remove those findings which have the same ID
	 * as the removed findings that we found in a merge commit.
	 */
	private static PairList<TrackedFinding, TrackedFinding> correlateRemovedFindingsById(
			Collection<TrackedFinding> removedInBranch, Collection<TrackedFinding> removedInMerge) {
		// Collectors.toMap throws on duplicate IDs, so the branch lookup must return each ID once.
		Map<String, TrackedFinding> removedInBranchById = removedInBranch.stream()
				.collect(Collectors.toMap(TrackedFinding::getId, Functions.identity()));

		PairList<TrackedFinding, TrackedFinding> result = new PairList<>();

		for (TrackedFinding removedInMergeFinding : removedInMerge) {
			TrackedFinding removedInBranchFinding = removedInBranchById.get(removedInMergeFinding.getId());
			if (removedInBranchFinding != null) {
				// This replaces the death commit that process() set to the merge commit, so a
				// finding removed on a merged branch keeps the commit where that branch removed
				// it.
				removedInMergeFinding.setDeathCommit(removedInBranchFinding.getDeathCommit());
				result.add(removedInBranchFinding, removedInMergeFinding);
			}
		}

		return result;
	}

	/** Updates tracking information for the changed findings for matched findings. */
	private SetMap<UniformPath, TrackedFinding> integrateTrackingInformation(
			SetMap<UniformPath, TrackedFinding> changedFindingsForUniformPath,
			Map<String, TrackedFinding> baselineFindingForChangedId) {
		// The loop reads changedFindingsForUniformPath and writes only to this map.
		SetMap<UniformPath, TrackedFinding> updatedChangedFindingsForUniformPath = new SetMap<>(
				changedFindingsForUniformPath);

		for (UniformPath uniformPath : changedFindingsForUniformPath.getKeys()) {
			Set<TrackedFinding> findingsList = changedFindingsForUniformPath.getCollection(uniformPath);

			for (TrackedFinding changedFinding : findingsList) {
				if (!baselineFindingForChangedId.containsKey(changedFinding.getId())) {
					// no match found
					continue;
				}

				TrackedFinding baselineFinding = baselineFindingForChangedId.get(changedFinding.getId());
				// A mismatched match is logged and dropped. The changed finding keeps its fresh ID
				// and birth commit.
				if (!changedFinding.getFindingIndexPartition().equals(baselineFinding.getFindingIndexPartition())) {
					getLogger().error("May only match findings from same partition in finding index!");
					continue;
				}

				// The changed finding keeps its content and location but takes over the baseline
				// ID and birth commit.
				TrackedFinding updatedFinding = new TrackedFinding(changedFinding, baselineFinding.getId(),
						baselineFinding.getBirthCommit(), changedFinding.getFindingIndexPartition());
				updatedChangedFindingsForUniformPath.remove(uniformPath, changedFinding);
				updatedChangedFindingsForUniformPath.add(uniformPath, updatedFinding);
			}
		}
		return updatedChangedFindingsForUniformPath;
	}

	/**
	 * Computes all changed findings for added or changed partitions. Returns mapping from uniform path -> changed
	 * findings
	 */
	private SetMap<UniformPath, TrackedFinding> computeChangedFindingsForUniformPath(FindingsIndexBase findingsIndex,
			KeyDelta findingsDelta, Map<String, Set<TrackedFinding>> groupedPlainFindings) throws StorageException {

		SetMap<UniformPath, TrackedFinding> changedFindingsForUniformPath = new SetMap<>();
		// An empty delta means nothing is read from this index, even if the other delta changed.
		if (findingsDelta.isEmpty()) {
			return changedFindingsForUniformPath;
		}

		// This uses the keys added in both the plain and the derived delta, not only
		// findingsDelta. Each index is therefore queried for every changed partition, and a path
		// without findings yields a null entry.
		ListMap<String, UniformPath> uniformPathsForPartition = PartitionIndexBase
				.splitKeysAsUniformPaths(allAddedFindingsKeys);

		for (String partition : uniformPathsForPartition.getKeys()) {
			List<UniformPath> uniformPaths = uniformPathsForPartition.getCollection(partition);
			// The result runs parallel to uniformPaths: entry i belongs to uniformPaths.get(i).
			List<ArrayList<IndexFinding>> changedIndexFindingsForUniformPath = findingsIndex.getFindingsForUniformPath(partition,
					uniformPaths);
			for (int i = 0; i < changedIndexFindingsForUniformPath.size(); i++) {
				ArrayList<IndexFinding> changedIndexFindings = changedIndexFindingsForUniformPath.get(i);
				if (changedIndexFindings != null) {
					Set<TrackedFinding> changedTrackedFindings = convertToTrackedFindings(changedIndexFindings,
							partition);
					changedFindingsForUniformPath.addAll(uniformPaths.get(i), changedTrackedFindings);
					// Only the derived pass carries a grouping.
					if (groupedPlainFindings != null) {
						attachReverseSibling(groupedPlainFindings, changedTrackedFindings);
					}
				}
			}
		}
		return changedFindingsForUniformPath;
	}

	/**
	 * Before starting tracking for derived findings, we check if we can find a relevant sibling location for every
	 * evolved finding. If it is found, we add the location to the sibling, so that the finding can be later correctly
	 * identified by this location. If it isn't found, the finding is tracked as before.
	 */
	private static void attachReverseSibling(Map<String, Set<TrackedFinding>> groupedPlainFindings,
			Collection<TrackedFinding> findings) {
		for (TrackedFinding finding : findings) {
			// Only derived findings with a String origin-partition and at least one sibling
			// location are linked. All others are tracked on their own.
			Object originPartition = finding.getProperties().get("origin-partition");
			if (!(originPartition instanceof String) || finding.getSiblingLocations().isEmpty()) {
				continue;
			}
			// The first sibling location is taken as the originating plain finding's location. Its
			// string form must equal that finding's getLocationString for the key to match.
			String locationString = finding.getSiblingLocations().get(0).toString();
			String groupingKey = makeGroupingKey((String) originPartition, finding.getTypeId(), locationString);
			if (!groupedPlainFindings.containsKey(groupingKey)) {
				continue;
			}

			// Several plain findings can share a key. Each whose message is a suffix of the
			// derived message receives the derived location.
			groupedPlainFindings.get(groupingKey).stream()
					.filter(origin -> finding.getMessage().endsWith(origin.getMessage()))
					.forEach(origin -> origin.addSiblingLocation(finding.getLocation()));
		}
	}

	/** Creates a key suitable for matching verbose and derived findings correctly. */
	private static String makeGroupingKey(String partition, String findingTypeId, String locationString) {
		// For example, partition "p", type "t" and location "A.java:3-7" give "p:t:A.java:3-7".
		return partition + ":" + findingTypeId + ":" + locationString;
	}

	/** Variant of {@link #makeGroupingKey(String, String, String)} that derives the params from a finding. */
	private static String makeGroupingKey(TrackedFinding finding) {
		return makeGroupingKey(finding.getFindingIndexPartition(), finding.getTypeId(), finding.getLocationString());
	}

	/** Converts findings to tracked findings, analysed at the commit's timestamp. Assigns new ids to them. */
	private Set<TrackedFinding> convertToTrackedFindings(Collection<? extends IndexFinding> indexFindings,
			String findingIndexPartition) {
		return indexFindings.stream()
				.map(finding -> new TrackedFinding(new IndexFinding(finding, commit.getTimestamp()),
						calculateId(finding, commit), commit, findingIndexPartition))
				.collect(Collectors.toSet());
	}

	/** Calculates an id for the given finding. */
	private String calculateId(IndexFinding finding, CommitDescriptor birthCommit) {
		String birthMarker = birthCommit.toServiceCallFormat();
		// On the default branch the branch name is left out, so only the timestamp feeds the ID.
		// On other branches the full service call format is used.
		if (defaultBranchName.equals(birthCommit.getBranchName())) {
			// On the default branch, only the timestamp of the birth commit is used as birth marker.
			birthMarker = Long.toString(birthCommit.getTimestamp());
		}

		// A fresh ID always includes the current commit as birth marker. Matched findings later
		// take over their baseline ID instead.
		String md5Content = finding.getTypeId() + ":" + FindingDeltaUtils.getNormalizedFindingMessage(finding) + ":"
				+ birthMarker;
		ElementLocation location = finding.getLocation();
		md5Content += ":" + location.getUniformPath();
		// Raw start and end offsets are used for text regions, and the qualified name for
		// qualified-name locations. Any other location contributes only its uniform path.
		if (location instanceof TextRegionLocation) {
			md5Content += ":" + ((TextRegionLocation) location).getRawStartOffset() + "-"
					+ ((TextRegionLocation) location).getRawEndOffset();
		} else if (location instanceof QualifiedNameLocation) {
			md5Content += ":" + ((QualifiedNameLocation) location).getQualifiedName();
		}

		// Incorporate the statement path. This helps distinguishing multiple findings of a finding type with
		// exactly the same location information. The index of each path element is part of the content.
		for (int i = 0; i < finding.getStatementPath().size(); i++) {
			StatementPathElement pathElement = finding.getStatementPath().get(i);
			// Every statement path element must carry a TextRegionLocation; any other type fails
			// with a ClassCastException.
			TextRegionLocation pathElementLocation = (TextRegionLocation) pathElement.getLocation();

			md5Content += ":" + i + "-" + pathElement.getDescription() + "-" + pathElementLocation.getUniformPath()
					+ "-" + pathElementLocation.getRawStartOffset() + "-" + pathElementLocation.getRawEndOffset() + "-"
					+ StringUtils.concat(pathElement.getPredecessorPathElements());
		}

		// Any change in type, normalized message, birth marker, location or statement path yields
		// a different ID.
		return Digester.createMD5Digest(md5Content);
	}

	/** Check if two changed findings have the same id after being matched. */
	private void checkForCollisions(Set<TrackedFinding> changedFindings, Set<String> trackedFindingIds)
			throws StorageException {
		List<String> changedFindingIds = CollectionUtils.map(changedFindings, TrackedFinding::getId);
		Set<String> collisionIds = CollectionUtils.differenceSet(changedFindingIds, trackedFindingIds);

		for (TrackedFinding finding : CollectionUtils
				.filterNullEntries(trackedFindingsByIdIndex.getValues(new ArrayList<>(collisionIds)))) {
			getLogger().warn("Had collision between two finding IDs during tracking! Existing finding has ID "
					+ finding.getId() + " and resides in " + finding.getLocationString());
		}
	}

	/** Stores all results in the respective indexes and persists the findings count metrics. */
	private void persistResults(Collection<String> findingsIdsToDelete, FindingChurnList churnList,
			SetMap<UniformPath, TrackedFinding> newOrUpdatedFindingsForUniformPath,
			SetMap<UniformPath, TrackedFinding> unaffectedFindingsForUniformPath) throws StorageException {

		// Only paths whose findings were deleted and that no longer have content in the changed
		// content index count as deleted.
		Set<UniformPath> deletedKeys = determineDeletedKeys();
		// Unchanged-partition findings are written back as they stand, together with the new and
		// updated ones.
		SetMap<UniformPath, TrackedFinding> findingsToPersistForUniformPath = new SetMap<>(
				newOrUpdatedFindingsForUniformPath, unaffectedFindingsForUniformPath);

		// Modify the main tracked findings index
		persistFindingsInTrackedFindingsIndex(findingsToPersistForUniformPath, deletedKeys);

		// Modify the ID to findings map as well
		persistFindingsInFindingsByIdIndex(findingsToPersistForUniformPath, findingsIdsToDelete, churnList);

		// Addition, deletion and rename churn
		findingChurnListIndex.setEntry(churnList);

		// Summary numbers of the finding churn
		findingChurnCountIndex.setEntry(new FindingChurnCount(churnList));

		FindingsCountMetricUtils.persistMetrics(metricsIndex, blacklistIndex, deletedKeys,
				findingsToPersistForUniformPath);
	}

	/**
	 * Updates the tracked findings by ID index by removing the given IDs and storing the persisted and removed
	 * findings.
	 */
	private void persistFindingsInFindingsByIdIndex(SetMap<UniformPath, TrackedFinding> findingsToPersistForUniformPath,
			Collection<String> findingsToDelete, FindingChurnList churnList) throws StorageException {
		// Removal must come before insertion. The fresh IDs of matched findings are dropped here,
		// and findings that keep their own ID (unmatched ones, or matches rejected for a partition
		// mismatch) are inserted again on the next line.
		trackedFindingsByIdIndex.removeValues(findingsToDelete);
		// Removed findings are stored with their death commit, so they can still be looked up by
		// ID after they leave the tracked findings index.
		trackedFindingsByIdIndex.insertOrUpdateFindings(
				CollectionUtils.unionSet(findingsToPersistForUniformPath.getValues(), churnList.getRemovedFindings(),
						churnList.getFindingsRemovedInBranch()));
	}

	/**
	 * Modifies the tracked findings index by updating all changed entries and deleting the findings from the index for
	 * deleted uniform-paths.
	 */
	private void persistFindingsInTrackedFindingsIndex(SetMap<UniformPath, TrackedFinding> findingsToPersist,
			Set<UniformPath> deletedKeys) throws StorageException {
		// Deleted paths are cleared first; paths with findings are then overwritten as a whole.
		trackedFindingsIndex.removeValuesForUniformPaths(deletedKeys);

		PairList<UniformPath, ArrayList<TrackedFinding>> findingsToPersistForUniformPath = convertToPairList(
				findingsToPersist);
		trackedFindingsIndex.setValuesForUniformPaths(findingsToPersistForUniformPath);
	}

	/**
	 * Converts the {@link SetMap} used for handling findings by their uniform paths to a {@link PairList}. This will
	 * also stabilize the order of the findings to ensure deterministic behavior in SolmeRio.
	 */
	private static PairList<UniformPath, ArrayList<TrackedFinding>> convertToPairList(
			SetMap<UniformPath, TrackedFinding> findingsToPersist) {
		PairList<UniformPath, ArrayList<TrackedFinding>> pairList = new PairList<>();

		for (UniformPath uniformPath : findingsToPersist.getKeys()) {
			Set<TrackedFinding> findings = findingsToPersist.getCollection(uniformPath);
			// Sorting gives a stable order, since the set's iteration order is not fixed.
			pairList.add(uniformPath, new ArrayList<>(CollectionUtils.sort(findings)));
		}

		return pairList;
	}

	/** Returns all deleted keys that have no corresponding content in the index anymore. */
	private Set<UniformPath> determineDeletedKeys() throws StorageException {
		Set<UniformPath> deletedKeys = new HashSet<>();

		ListMap<String, UniformPath> partitionMap = PartitionIndexBase.splitKeysAsUniformPaths(allDeletedFindingsKeys);

		for (String partition : partitionMap.getKeys()) {
			deletedKeys.addAll(partitionMap.getCollection(partition));
		}

		List<UniformPath> deletedKeysAsList = new ArrayList<>(deletedKeys);
		// The result runs parallel to deletedKeysAsList; a null entry means the path has no
		// content in this revision.
		List<TokenElementInfo> content = changedContentIndex.getValuesForUniformPaths(deletedKeysAsList);

		Set<UniformPath> toBeDeleted = new HashSet<>();
		for (int i = 0; i < deletedKeysAsList.size(); ++i) {
			if (content.get(i) == null) {
				toBeDeleted.add(deletedKeysAsList.get(i));
			}
		}

		return toBeDeleted;
	}

}
