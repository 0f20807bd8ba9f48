package com.melnevo.index.tracking;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.external.update.ExternalAnalysisResultsPersister;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This option allows the configuration of partition tracking groups.
 *
 * Partition tracking groups consist of a set of partitions, that can reference existing findings in any other partition
 * in the same group. Partitions may not appear in more than one partition tracking group.
 * Syntax: "[partition1 partition2], [partition3 partition4 partition5]".
 */
@OptionCategory(category = EOptionCategory.EXTERNAL_UPLOADS)
public class PartitionTrackingGroupsOption implements IOption {

	private static final long serialVersionUID = 1L;
	public static final String OPTION_NAME = "partition.tracking-groups";
	public static final String OPTION_DESCRIPTION = "Partition tracking groups";

	@JsonProperty("partitionTrackingGroups")
	@AOptionFieldDescription(description = "This setting allows the specification of partition tracking groups. Any " +
			"finding uploaded to one of the partitions in one single group can be matched to findings in all " +
			"partitions in the same group. The setting will not be applied retroactively to already processed " +
			"uploads (except during a reanalysis of the project, which can be triggered manually if desired). Use the " +
			"following syntax to specify groups: \"[partition1 partition2], [partition3 partition4 partition5]\". " +
			"Partitions may not appear in more than one of these groups.")
	public String partitionTrackingGroups = "";

	/**
	 * Validate the option string and return a user-readable error upon invalidity.
	 */
	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		try {
			// A null return means the option string is valid; any parse failure is reported to the
			// user through the exception message instead.
			parseOptionString(partitionTrackingGroups);
			return null;
		} catch (IllegalArgumentException e) {
			return e.getMessage();
		}
	}

	@VisibleForTesting
	static Set<Set<String>> parseOptionString(String optionString) {
		Set<Set<String>> partitionTrackingGroupsSet = new HashSet<>();
		// An empty option string means there are no tracking groups, so every partition only
		// tracks findings within itself.
		if (StringUtils.isEmpty(optionString)) {
			return partitionTrackingGroupsSet;
		}
		// commas are ignored and any whitespace is collapsed to single spaces
		String normalizedOptionString = optionString.replaceAll(",", "").replaceAll("\\s+", " ").trim();
		// The normalized string must be a sequence of non-empty, non-nested bracket groups, each
		// optionally followed by one space. For example "[a b], [c]" becomes "[a b] [c]" and
		// passes. An empty string also passes and yields no groups.
		if (!normalizedOptionString.matches("(\\[[^\\[\\]]+\\] ?)*")) {
			throw new IllegalArgumentException("Invalid syntax.");
		}

		// Each run of "[" or "]" (with the spaces before a "[") is one separator. So "[a b] [c]"
		// splits into "", "a b", "c", and the leading empty piece is filtered out.
		List<String> groups = CollectionUtils.filter(Arrays.asList(normalizedOptionString.split("(\\s*\\[|\\])+")),
				group -> !StringUtils.isEmpty(group));

		// Names are mapped to their external findings partition key before comparison. A name
		// repeated inside one group collapses in that group's set.
		partitionTrackingGroupsSet.addAll(CollectionUtils.map(groups,
				group -> new HashSet<>(CollectionUtils.map(Arrays.asList(group.split(" ")),
						ExternalAnalysisResultsPersister::makeExternalFindingsPartition))));

		ensureGroupsArePairwiseDisjoint(partitionTrackingGroupsSet);
		return partitionTrackingGroupsSet;
	}

	/**
	 * Throws an IllegalArgumentException if there are duplicates of any partition across any group in the given partition tracking groups set.
	 */
	private static void ensureGroupsArePairwiseDisjoint(Set<Set<String>> partitionTrackingGroupsSet) throws IllegalArgumentException {
		CounterSet<String> partitionCounter = new CounterSet<>();
		partitionTrackingGroupsSet.forEach(partitionCounter::incAll);
		// Only the partition with the highest count is checked. If it occurs at most once, every
		// partition does, so the groups are disjoint. Otherwise that single partition is named in
		// the error.
		partitionCounter.getKeysByValueDescending().stream().findFirst()
				.ifPresent(partition -> {
					int partitionOccurrenceCount = partitionCounter.getValue(partition);
					if (partitionOccurrenceCount > 1) {
						// The "external:" prefix is stripped so the message shows the partition
						// name without it.
						throw new IllegalArgumentException("Partition \"" + partition.replace("external:", "") +
								"\" occurs more than once. " + "Please make sure to include each partition in at most one group.");
					}
				});
	}

	/**
	 * The string is parsed again on every call, so an invalid stored value throws
	 * IllegalArgumentException here.
	 */
	public Set<Set<String>> getPartitionTrackingGroups() {
		return parseOptionString(partitionTrackingGroups);
	}
}
