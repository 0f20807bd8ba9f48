package com.melnevo.index.requirements_tracing.merge_request;

import com.melnevo.index.requirements_tracing.merge_request.ambiguity_resolution.EntitySignatureComparingStrategy;
import com.melnevo.index.requirements_tracing.merge_request.ambiguity_resolution.MethodHistoryTraversalStrategy;
import com.melnevo.index.requirements_tracing.model.SpecItem;
import com.melnevo.index.requirements_tracing.model.MelnevoIssueTypeInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.issue_reference.IssueReference;
import org.solmerio.engine.index.issue_reference.SpecItemCodeReference;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.TwoDimHashMap;

/**
 * Computes the delta of referenced requirements implied by a merge request, i.e.
 * which requirements are referenced by affected code in the head commit but
 * should potentially not be referenced or vice versa where a requirement is no
 * longer referenced by changed code but should be.
 */
public class MergeRequestImpactedSpecItemsCalculator {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * A helper instance that can be used to easily access correctly configured
	 * index instances and other resources.
	 */
	private final MergeRequestImpactedSpecItemsCalculatorIndexes indexHelper;

	/**
	 * All affected uniform paths for the MR
	 */
	private final List<String> affectedUniformPaths;

	/**
	 * The references from the merge base version of an uniform path to specitems
	 */
	private Map<String, ArrayList<IssueReference>> issueReferencesAtMergeBase;

	/**
	 * The references from the source branch version of an uniform path to specitems
	 */
	private Map<String, ArrayList<IssueReference>> issueReferencesAtSourceHead;

	/**
	 * Spec item ids together with their {@link SpecItemCodeReference}s, where
	 * every requirement id is mapped to all code references referencing the
	 * specific spec item at the source branch head.
	 */
	private TwoDimHashMap<String, String, Set<SpecItemCodeReference>> reqCodeRefsByUniformPathAndItemIdAtSourceHead;

	/**
	 * Spec item ids together with their {@link SpecItemCodeReference}s, where
	 * every requirement id is mapped to all code references referencing the
	 * specific spec item at the merge base.
	 */
	private TwoDimHashMap<String, String, Set<SpecItemCodeReference>> reqCodeRefsByUniformPathAndItemIdAtMergeBase;

	/**
	 * Type information for all spec items referenced at the merge base or at the
	 * source branch head.
	 */
	private Map<String, MelnevoIssueTypeInfo> specItemTypeInfoById = new HashMap<>();

	private final Map<String, TokenElementInfo> tokenElementsByUniformPathAtSourceHead = new HashMap<>();

	private final Map<String, TokenElementInfo> tokenElementsByUniformPathAtMergeBase = new HashMap<>();

	/**
	 * Creates a MR impacted spec item calculator class that computes the
	 * difference between the spec items that were referenced at the merge base and
	 * at the source head for the affected uniform paths.
	 */
	public MergeRequestImpactedSpecItemsCalculator(MergeRequestImpactedSpecItemsCalculatorIndexes indexHelper,
												   List<String> affectedUniformPaths) throws StorageException {
		this.indexHelper = indexHelper;
		this.affectedUniformPaths = affectedUniformPaths;
		init();
	}

	/**
	 * Collects issue references and corresponding code references for
	 * every affected uniform path, both at the merge base and at the source
	 * branch head.
	 */
	private void init() throws StorageException {
		issueReferencesAtMergeBase = indexHelper
				.getIssueReferenceIndexAtMergeBase().getEntriesStartingWith(affectedUniformPaths).toMap();

		issueReferencesAtSourceHead = indexHelper
				.getIssueReferenceIndexAtSourceHead().getEntriesStartingWith(affectedUniformPaths).toMap();

		LOGGER.trace("Affected uniform paths: {}", affectedUniformPaths);
		LOGGER.trace("Spec item references at merge base: {}", issueReferencesAtMergeBase);
		LOGGER.trace("Spec item references at source head: {}", issueReferencesAtSourceHead);


		List<TokenElementInfo> tokenElementsAtSourceHead = indexHelper
				.getTokenElementIndexAtSourceHead().getValues(affectedUniformPaths);

		List<TokenElementInfo> tokenElementsAtMergeBase = indexHelper
				.getTokenElementIndexAtMergeBase().getValues(affectedUniformPaths);

		// Pairs the i-th path with the i-th value of each lookup, so both getValues calls must
		// return exactly one entry per requested path, in request order.
		for (int i = 0; i < affectedUniformPaths.size(); i++) {
			tokenElementsByUniformPathAtSourceHead.put(affectedUniformPaths.get(i), tokenElementsAtSourceHead.get(i));
			tokenElementsByUniformPathAtMergeBase.put(affectedUniformPaths.get(i), tokenElementsAtMergeBase.get(i));
		}

		/* Load unique list of all referenced spec item ids at the merge base version */
		List<String> specItemIdsAtMergeBase = MergeRequestImpactedSpecItemsCalculatorUtils
				.getDistinctSpecItemIds(issueReferencesAtMergeBase);

		// Only code references located in paths that carry issue references at this version are
		// kept.
		reqCodeRefsByUniformPathAndItemIdAtMergeBase = MergeRequestImpactedSpecItemsCalculatorUtils
				.buildSpecItemCodeReferencesByUniformPathAndSpecItemId(indexHelper.getSpecItemCodeReferenceIndexAtMergeBase(),
						specItemIdsAtMergeBase, issueReferencesAtMergeBase.keySet());

		LOGGER.trace("Spec items at merge base: {}", specItemIdsAtMergeBase);
		LOGGER.trace("Spec item references at merge base: {}", reqCodeRefsByUniformPathAndItemIdAtMergeBase);

		/* Load unique list of all referenced spec item ids at the source head version */
		List<String> specItemIdsAtSourceHead = MergeRequestImpactedSpecItemsCalculatorUtils
				.getDistinctSpecItemIds(issueReferencesAtSourceHead);

		reqCodeRefsByUniformPathAndItemIdAtSourceHead = MergeRequestImpactedSpecItemsCalculatorUtils
				.buildSpecItemCodeReferencesByUniformPathAndSpecItemId(indexHelper.getSpecItemCodeReferenceIndexAtSourceHead(),
						specItemIdsAtSourceHead, issueReferencesAtSourceHead.keySet());

		LOGGER.trace("Spec items at source head: {}", specItemIdsAtSourceHead);
		LOGGER.trace("Spec item references at source head: {}", reqCodeRefsByUniformPathAndItemIdAtSourceHead);
		// Merges the ids from both versions, e.g. head [A, B] and base [B, C] give the lookup [A,
		// B, C]. distinct() matters because Collectors.toMap throws on a duplicate key. Ids the
		// spec item index does not know are dropped by the null filter, so they have no type info.
		specItemTypeInfoById = indexHelper.getSpecItemIndex()
				.getValues(List.of(specItemIdsAtSourceHead, specItemIdsAtMergeBase).stream()
						.flatMap(Collection::stream).distinct()
						.collect(Collectors.toList()))
				.stream().filter(Objects::nonNull)
				.collect(Collectors.toMap(MelnevoIssue::getId, SpecItem::getTypeInfo));
		LOGGER.trace("Spec item type info: {}", specItemTypeInfoById);
	}

	/**
	 * Collects both type of spec item changes caused by a merge request.
	 */
	public ImpactedSpecItemsDelta calculateDelta() throws StorageException {
		List<SpecItemReferenceDiff> addedReferences = new ArrayList<>();
		List<SpecItemReferenceDiff> removedReferences = new ArrayList<>();
		List<SpecItemReferenceDiff> referencesInChangedCode = new ArrayList<>();
		calculateReferencesDelta(addedReferences, removedReferences, referencesInChangedCode);
		List<ArchitectureComponentSpecItemDelta> architectureImpactedItems = calculateSpecItemsImpactedThroughArchitectureMapping();
		List<SpecItemReferenceDiff> referenceDiffs = Stream.of(addedReferences, removedReferences, referencesInChangedCode)
				.flatMap(Collection::stream).collect(Collectors.toList());
		return new ImpactedSpecItemsDelta(referenceDiffs, architectureImpactedItems);
	}

	/**
	 * The mapper gets no affected paths, so the architecture delta is not limited to the paths
	 * changed by the merge request.
	 */
	private List<ArchitectureComponentSpecItemDelta> calculateSpecItemsImpactedThroughArchitectureMapping() throws StorageException {
		ArchitectureComponentSpecItemMapper mapper = new ArchitectureComponentSpecItemMapper(indexHelper.getHistoryAccessOptionAtSourceHead(),
				indexHelper.getProjectStorageSystem(), indexHelper.getGlobalStorageSystem(),
				indexHelper.getMergeBaseInfo());
		return mapper.computeArchitectureComponentSpecItemDelta();
	}

	/**
	 * Computes the differences between all references in the scope at the merge
	 * base and at the source branch head. It collects all
	 * references that were added or removed by the MR.
	 * <p>
	 * It does not list all existing references (if unchanged by the MR).
	 */
	private void calculateReferencesDelta(List<SpecItemReferenceDiff> addedReferences,
										  List<SpecItemReferenceDiff> removedReferences,
										  List<SpecItemReferenceDiff> referencesInChangedCode) throws StorageException {
		// Ids referenced at both versions of a path are compared reference by reference. Ids seen
		// at only one version are reported wholesale as added or removed.
		for (String uniformPath : affectedUniformPaths) {
			// Copies into new sets, so the removeIf calls below leave the lists held in the issue
			// reference maps untouched. A path missing on one side yields an empty set.
			Set<IssueReference> issueReferencesForPathAtMergeBase =
					new HashSet<>(issueReferencesAtMergeBase.getOrDefault(uniformPath, new ArrayList<>()));
			Set<IssueReference> issueReferencesForPathAtSourceHead =
					new HashSet<>(issueReferencesAtSourceHead.getOrDefault(uniformPath, new ArrayList<>()));

			// Compute intersection
			Set<String> issueReferenceIdsIntersection = issueReferencesForPathAtSourceHead.stream()
					.map(IssueReference::getId).collect(Collectors.toSet());
			// For example, head ids {R1, R2} and base ids {R2, R3} give {R2}. R1 is then reported
			// as added and R3 as removed.
			issueReferenceIdsIntersection.retainAll(issueReferencesForPathAtMergeBase.stream().map(IssueReference::getId).collect(Collectors.toSet()));
			splitAddedAndRemovedRefsFromRefsInModifiedCode(uniformPath, issueReferenceIdsIntersection, addedReferences,
					removedReferences, referencesInChangedCode);
			// Shared ids were handled by the split above; dropping them here keeps them from being
			// reported again as wholly added or removed.
			issueReferencesForPathAtMergeBase.removeIf(issueReference ->
					issueReferenceIdsIntersection.contains(issueReference.getId()));
			issueReferencesForPathAtSourceHead.removeIf(issueReference ->
					issueReferenceIdsIntersection.contains(issueReference.getId()));

			fillAddedReferencesForUniqueSpecItemIds(uniformPath, issueReferencesForPathAtSourceHead, addedReferences);
			fillRemovedReferencesForUniqueSpecItemIds(uniformPath, issueReferencesForPathAtMergeBase, removedReferences);
		}
	}

	/**
	 * For each id referenced at both versions, matching code references are treated as unchanged.
	 * Unmatched head references become ADDED with only the source head line. Unmatched base
	 * references become REMOVED with only the merge base line.
	 */
	private void splitAddedAndRemovedRefsFromRefsInModifiedCode(
			String uniformPath, Set<String> issueReferenceIds, List<SpecItemReferenceDiff> addedReferences,
			List<SpecItemReferenceDiff> removedReferences,
			List<SpecItemReferenceDiff> referencesInChangedCode) throws StorageException {
		for (String issueReferenceId : issueReferenceIds) {
			// These sets are shrunk in place further down. The empty default has nothing to
			// remove, so the removals on it are no-ops.
			Set<SpecItemCodeReference> referencesAtSourceHead =
					reqCodeRefsByUniformPathAndItemIdAtSourceHead.getValueOrDefault(uniformPath, issueReferenceId,
							Collections.emptySet());
			Set<SpecItemCodeReference> referencesAtMergeBase =
					reqCodeRefsByUniformPathAndItemIdAtMergeBase.getValueOrDefault(uniformPath, issueReferenceId,
							Collections.emptySet());

			Set<SpecItemCodeReference> referencesIntersection = determineSpecItemCodeReferenceIntersection(
					new EntitySignatureComparingStrategy(
							tokenElementsByUniformPathAtMergeBase,
							tokenElementsByUniformPathAtSourceHead,
							indexHelper.getSourceBranchHead(),
							indexHelper.getMergeBase(),
							specItemTypeInfoById),
					new MethodHistoryTraversalStrategy(
							indexHelper.getSourceBranchHead(),
							indexHelper.getMergeBase(),
							indexHelper.getAncestorsOfSource(),
							indexHelper.getProjectStorageSystem(),
							specItemTypeInfoById),
					uniformPath, issueReferenceId,
					referencesAtSourceHead, referencesAtMergeBase,
					referencesInChangedCode);

			// The signature matches were already removed inside the intersection step, but the
			// history traversal matches were only added to the result. This removal strips those
			// as well.
			referencesAtSourceHead.removeIf(referencesIntersection::contains);
			referencesAtMergeBase.removeIf(referencesIntersection::contains);

			// Null for ids that the spec item index did not know.
			MelnevoIssueTypeInfo typeInfo = specItemTypeInfoById.get(issueReferenceId);
			addedReferences.addAll(referencesAtSourceHead.stream().map(ref ->
					new SpecItemReferenceDiff(uniformPath, issueReferenceId, ref.getCommentLineNumber(), null,
							indexHelper.getSourceBranchHead(), indexHelper.getMergeBase(),
							ref.getReferencedShallowEntity(), null, ref.getTestUniformPath(),
							SpecItemReferenceDiff.ESpecItemCodeReferenceChangeType.ADDED, typeInfo))
					.collect(Collectors.toList()));
			removedReferences.addAll(referencesAtMergeBase.stream().map(ref ->
					new SpecItemReferenceDiff(uniformPath, issueReferenceId, null, ref.getCommentLineNumber(),
							indexHelper.getSourceBranchHead(), indexHelper.getMergeBase(), null,
							ref.getReferencedShallowEntity(), ref.getTestUniformPath(),
							SpecItemReferenceDiff.ESpecItemCodeReferenceChangeType.REMOVED, typeInfo))
					.collect(Collectors.toList()));
		}
	}

	/**
	 * Matches in two stages. Signature comparison runs first, and its matches are removed from
	 * both argument sets, so the history traversal only sees the leftovers. Both argument sets are
	 * modified, and the union of the two stages is returned.
	 */
	private static Set<SpecItemCodeReference> determineSpecItemCodeReferenceIntersection(
			EntitySignatureComparingStrategy entitySignatureComparingStrategy,
			MethodHistoryTraversalStrategy methodHistoryTraversalStrategy,
			String uniformPath, String specItemId,
			Set<SpecItemCodeReference> referencesAtSourceHead,
			Set<SpecItemCodeReference> referencesAtMergeBase,
			List<SpecItemReferenceDiff> referencesInChangedCode) throws StorageException {
		Set<SpecItemCodeReference> specItemCodeReferenceIntersection = new HashSet<>(
				entitySignatureComparingStrategy.getSpecItemReferenceIntersection(uniformPath, specItemId,
						referencesAtSourceHead, referencesAtMergeBase, referencesInChangedCode));
		referencesAtSourceHead.removeAll(specItemCodeReferenceIntersection);
		referencesAtMergeBase.removeAll(specItemCodeReferenceIntersection);
		specItemCodeReferenceIntersection.addAll(methodHistoryTraversalStrategy
				.getSpecItemReferenceIntersection(uniformPath, specItemId,
						referencesAtSourceHead, referencesAtMergeBase,
						referencesInChangedCode));
		return specItemCodeReferenceIntersection;
	}

	/**
	 * Handles ids referenced in this path only at the source head. A missing code reference entry
	 * is logged and the id is skipped; the merge base counterpart below skips silently instead.
	 */
	private void fillAddedReferencesForUniqueSpecItemIds(String uniformPath,
														 Set<IssueReference> issueReferencesForPathAtSourceHead,
														 List<SpecItemReferenceDiff> addedReferences) {
		for (IssueReference issueReference : issueReferencesForPathAtSourceHead) {
			Set<SpecItemCodeReference> specItemCodeReferences =
					reqCodeRefsByUniformPathAndItemIdAtSourceHead.getValue(uniformPath, issueReference.getId());
			// Happens when the code reference index had no entry for the id, or when none of its
			// references lie in this path.
			if (specItemCodeReferences == null) {
				LOGGER.error("Missing expected code references in '{}' for issue reference '{}'",
						uniformPath,
						issueReference);
				continue;
			}

			addedReferences.addAll(specItemCodeReferences.stream()
					.map(ref -> new SpecItemReferenceDiff(
							uniformPath, issueReference.getId(), ref.getCommentLineNumber(), null,
							indexHelper.getSourceBranchHead(), indexHelper.getMergeBase(),
							ref.getReferencedShallowEntity(), null, ref.getTestUniformPath(),
							SpecItemReferenceDiff.ESpecItemCodeReferenceChangeType.ADDED,
							specItemTypeInfoById.get(issueReference.getId())))
					.collect(Collectors.toList()));
		}
	}

	/**
	 * An id without code references in this path yields no diff here, and nothing is logged.
	 */
	private void fillRemovedReferencesForUniqueSpecItemIds(String uniformPath,
														   Set<IssueReference> issueReferencesForPathAtMergeBase,
														   List<SpecItemReferenceDiff> removedReferences) {
		for (IssueReference issueReference : issueReferencesForPathAtMergeBase) {
			Set<SpecItemCodeReference> specItemCodeReferences =
					reqCodeRefsByUniformPathAndItemIdAtMergeBase.getValueOrDefault(uniformPath, issueReference.getId(),
							Collections.emptySet());

			removedReferences.addAll(specItemCodeReferences.stream()
					.map(ref -> new SpecItemReferenceDiff(
							uniformPath, issueReference.getId(), null, ref.getCommentLineNumber(),
							indexHelper.getSourceBranchHead(), indexHelper.getMergeBase(),
							null, ref.getReferencedShallowEntity(), ref.getTestUniformPath(),
							SpecItemReferenceDiff.ESpecItemCodeReferenceChangeType.REMOVED,
							specItemTypeInfoById.get(issueReference.getId())))
					.collect(Collectors.toList()));
		}
	}
}
