package com.melnevo.index.requirements_tracing.merge_request;

import com.melnevo.index.issue_reference.SpecItemCodeReferenceIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.issue_reference.IssueReference;
import org.solmerio.engine.index.issue_reference.SpecItemCodeReference;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.TwoDimHashMap;

public class MergeRequestImpactedSpecItemsCalculatorUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Compares two code references by the concatenation of the start tokens of
	 * their referenced non-preprocessed entities.
	 */
	public static boolean isSignatureEqual(SpecItemCodeReference firstReference, SpecItemCodeReference secondReference) {
		SpecItemCodeReference.ReferencedShallowEntity firstEntity = firstReference.getReferencedNonPreprocessedShallowEntity();
		SpecItemCodeReference.ReferencedShallowEntity secondEntity = secondReference.getReferencedNonPreprocessedShallowEntity();
		String firstEntityStartTokensConcatenated =
				firstEntity.getStartTokenTexts().stream().reduce(String::concat).orElse("");
		String secondEntityStartTokensConcatenated =
				secondEntity.getStartTokenTexts().stream().reduce(String::concat).orElse("");
		return firstEntityStartTokensConcatenated.equals(secondEntityStartTokensConcatenated);
	}

	/**
	 * Builds the map from uniform path and specitem id to the set of code references by this specitem at this uniform path
	 */
	public static TwoDimHashMap<String, String, Set<SpecItemCodeReference>> buildSpecItemCodeReferencesByUniformPathAndSpecItemId(
			SpecItemCodeReferenceIndex specItemCodeReferenceIndex,
			List<String> specItemIds,
			Set<String> uniformPaths) throws StorageException {

		// load references to actual code positions for the spec items in a single batch
		List<ArrayList<SpecItemCodeReference>> codeReferencesForSpecItemIds =
				specItemCodeReferenceIndex.getValues(specItemIds);
		// group the code references by uniform path and spec item id
		TwoDimHashMap<String, String, Set<SpecItemCodeReference>> codeReferencesByUniformPathAndSpecItemId =
				new TwoDimHashMap<>();
		for (int i = 0; i < specItemIds.size(); i++) {
			String specItemId = specItemIds.get(i);
			List<SpecItemCodeReference> codeReferencesForSpecItemId = codeReferencesForSpecItemIds.get(i);

			if (codeReferencesForSpecItemId == null) {
				// This happens if a spec item id is not known in the SpecItemCodeReferenceIndex.
				LOGGER.info(
						"Code references for spec item id {} missing.", specItemId);
				continue;
			}

			for (SpecItemCodeReference codeReference : codeReferencesForSpecItemId) {
				String uniformPath = codeReference.getUniformPath();
				// Limits the references to the given paths, even though the index returns every
				// location of the spec item.
				if (!uniformPaths.contains(uniformPath)) {
					// The spec item reference is not in one of our scoped uniform paths -> skip it.
					continue;
				}
				Set<SpecItemCodeReference> specItemCodeReferences = codeReferencesByUniformPathAndSpecItemId
						.getValue(uniformPath, specItemId);
				// The first reference for a path and id pair creates the set. Re-putting the same
				// set on later iterations is harmless.
				if (specItemCodeReferences == null) {
					specItemCodeReferences = new HashSet<>();
				}
				specItemCodeReferences.add(codeReference);
				codeReferencesByUniformPathAndSpecItemId
						.putValue(uniformPath, specItemId, specItemCodeReferences);
			}
		}
		return codeReferencesByUniformPathAndSpecItemId;
	}


	/**
	 * Collects a distinct list of spec item ids that are referenced by the given issue references, grouped by uniform path.
	 */
	public static List<String> getDistinctSpecItemIds(
			Map<String, ArrayList<IssueReference>> issueReferences) {
		// Returns one flat list rather than a grouped one, keeping the first-seen order. Each id
		// appears once, so the batch lookup never requests the same key twice.
		return issueReferences.values().stream().flatMap(Collection::stream).map(IssueReference::getId)
				.distinct().collect(Collectors.toList());
	}
}
