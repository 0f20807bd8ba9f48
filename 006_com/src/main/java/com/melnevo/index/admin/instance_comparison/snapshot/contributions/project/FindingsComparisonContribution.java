package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.solmerio.engine.index.shared.FindingsSummaryCategoryInfo;
import org.solmerio.engine.index.shared.FindingsSummaryGroupInfo;
import org.solmerio.engine.index.shared.FindingsSummaryTypeIdInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;

/**
 * Contains a statistics of all findings in a project.
 */
public class FindingsComparisonContribution extends ProjectComparisonContributionBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Only set if created by the legacy contributor.
	 */
	@Nullable
	private final List<FindingsSummaryCategoryInfo> findingsSummary;

	/**
	 * The number of findings per category that has not been blacklisted.
	 */
	@Nullable
	private final CounterSet<String> nonBlacklistedCategories = new CounterSet<>();

	/**
	 * The number of findings per category that has been tolerated.
	 */
	@Nullable
	private final CounterSet<String> toleratedCategories = new CounterSet<>();

	/**
	 * The number of findings per category that has been marked as false positive.
	 */
	@Nullable
	private final CounterSet<String> falsePositiveCategories = new CounterSet<>();

	/** Constructor */
	public FindingsComparisonContribution(String contributor, String project,
			List<FindingsSummaryCategoryInfo> findingsSummary) {
		// Legacy form: getValues reads only this summary, and counts added through the inc methods
		// are ignored.
		super(contributor, project);
		this.findingsSummary = findingsSummary;
	}

	/** Constructor */
	public FindingsComparisonContribution(String contributor, String project) {
		// Current form: counts are filled afterwards through the inc methods.
		super(contributor, project);
		this.findingsSummary = null;
	}

	/** Increments the count of non-blacklisted findings for the given category. */
	public void incNonBlacklisted(String category) {
		nonBlacklistedCategories.inc(category);
	}

	/** Increments the count of tolerated findings for the given category. */
	public void incToleration(String category) {
		toleratedCategories.inc(category);
	}

	/** Increments the count of false positive findings for the given category. */
	public void incFalsePositive(String category) {
		falsePositiveCategories.inc(category);
	}

	/** {@inheritDoc} */
	@Override
	public Map<String, String> getValues() {
		// A non-null summary selects the legacy format for the whole contribution.
		if (isLegacyFormat()) {
			return getLegacyValues();
		}
		Map<String, String> result = new HashMap<>();
		// The union of keys makes a category with only tolerated or false-positive findings still
		// appear in the result.
		for (String category : CollectionUtils.unionSet(nonBlacklistedCategories.getKeys(),
				toleratedCategories.getKeys(), falsePositiveCategories.getKeys())) {
			// Example: 5 open, 2 tolerated and 1 false positive give "5 (2 tolerated, 1 false
			// positives)"; a category with neither extra count gives just "5".
			if (toleratedCategories.contains(category) || falsePositiveCategories.contains(category)) {
				result.put(category, String.format("%d (%d tolerated, %d false positives)",
						nonBlacklistedCategories.getValue(category), toleratedCategories.getValue(category),
						falsePositiveCategories.getValue(category)));
			} else {
				result.put(category, String.valueOf(nonBlacklistedCategories.getValue(category)));
			}
		}

		return result;
	}

	private boolean isLegacyFormat() {
		return findingsSummary != null;
	}

	private Map<String, String> getLegacyValues() {
		Map<String, String> result = new HashMap<>();
		for (FindingsSummaryCategoryInfo categoryInfo : findingsSummary) {
			for (FindingsSummaryGroupInfo groupInfo : categoryInfo.getGroupInfos()) {
				for (FindingsSummaryTypeIdInfo typeIdInfo : groupInfo.getTypeIdInfos()) {
					// The key is category name and type id joined by "/"; the group is not part of
					// it, so a type id repeated under two groups of one category keeps only the
					// last count.
					result.put(categoryInfo.getCategoryName() + "/" + typeIdInfo.getTypeId(),
							Integer.toString(typeIdInfo.getCount()));
				}
			}
		}
		return result;
	}
}
