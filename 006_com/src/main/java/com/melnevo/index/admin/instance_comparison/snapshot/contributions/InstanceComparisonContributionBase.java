package com.melnevo.index.admin.instance_comparison.snapshot.contributions;

import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonDiffEntry;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonResultBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.diff.LineBasedDiffer;

/**
 * Comparison input of one contributor. A local and a remote instance are compared through the
 * keyed string values returned by getValues.
 */
public abstract class InstanceComparisonContributionBase implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Value shown for a key that exists on only one side.
	 */
	public static final String NOT_FOUND = "<not found>";

	protected final String contributor;

	public InstanceComparisonContributionBase(String contributor) {
		this.contributor = contributor;
	}

	public abstract InstanceComparisonResultBase computeComparisonResult(InstanceComparisonContributionBase other);

	/**
	 * @return the contributor that created this instance
	 */
	public String getContributor() {
		return contributor;
	}

	/**
	 * Extracts values to compare on indexed by the value name.
	 * <p>
	 * {@link #computeComparisonResult(InstanceComparisonContributionBase)} computes the intersection and asymmetric differences
	 * of these values when comparing two comparison inputs.
	 */
	public abstract Map<String, String> getValues();

	/**
	 * Computes the diff entries that show only the elements where the value is different for the same key.
	 */
	public static List<InstanceComparisonDiffEntry> computeDiffs(Map<String, String> localValues,
			Map<String, String> remoteValues) {
		// Only keys present on both sides are compared, in sorted key order. Keys present on one
		// side only are handled by computeOnlyInOneInstance.
		List<String> diffKeys = CollectionUtils
				.sort(CollectionUtils.intersectionSet(remoteValues.keySet(), localValues.keySet()));

		List<InstanceComparisonDiffEntry> diffs = new ArrayList<>();
		LineBasedDiffer lineBasedDiffer = new LineBasedDiffer(false);
		for (String key : diffKeys) {
			String localValue = localValues.get(key);
			String remoteValue = remoteValues.get(key);
			// Equal values produce no entry. A null local value for a shared key throws here. For
			// example, "3" versus "5" yields one entry carrying a line-based diff.
			if (!localValue.equals(remoteValue)) {
				diffs.add(new InstanceComparisonDiffEntry(key, localValue, remoteValue,
						lineBasedDiffer.performDiff(localValue, remoteValue)));
			}
		}
		return diffs;
	}

	/**
	 * Computes the diff entries that show only the elements that are not contained in {@code valuesToSubtract} but in {@code valuesToKeep}.
	 *
	 * @param valuesToKeep the values for which we compute which entries are not contained in {@code valuesToSubtract}.
	 */
	protected static List<InstanceComparisonDiffEntry> computeOnlyInOneInstance(Map<String, String> valuesToKeep,
			Map<String, String> valuesToSubtract, boolean keepLocal) {
		List<String> onlyInInstanceToKeepKeys = CollectionUtils
				.sort(CollectionUtils.differenceSet(valuesToKeep.keySet(), valuesToSubtract.keySet()));

		List<InstanceComparisonDiffEntry> diffs = new ArrayList<>(onlyInInstanceToKeepKeys.size());

		for (String key : onlyInInstanceToKeepKeys) {
			// keepLocal decides which side receives the value. The other side gets NOT_FOUND.
			if (keepLocal) {
				diffs.add(new InstanceComparisonDiffEntry(key, valuesToKeep.get(key), NOT_FOUND));
			} else {
				diffs.add(new InstanceComparisonDiffEntry(key, NOT_FOUND, valuesToKeep.get(key)));
			}
		}

		return diffs;
	}

	/**
	 * Creates a functionally unique key among all possible comparison inputs.
	 */
	public String makeContributionKey() {
		// Combines the contributor name with the runtime class, so contributions with the same
		// name but different types get different keys.
		return contributor + "#" + getClass();
	}

}
