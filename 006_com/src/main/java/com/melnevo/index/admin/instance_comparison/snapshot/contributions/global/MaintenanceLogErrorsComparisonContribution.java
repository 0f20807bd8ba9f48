/*
 * Counts how often each name occurs in a collection of log error names. It exposes the counts as a
 * map from name to decimal count string, which the base class compares key by key.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.global;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class MaintenanceLogErrorsComparisonContribution extends GlobalComparisonContributionBase {

	private static final long serialVersionUID = 1L;

	private final Multiset<String> logErrorFrequencies;

	public MaintenanceLogErrorsComparisonContribution(
			String contributor, Collection<String> logErrorNames) {
		super(contributor);

		// Duplicates are kept as counts. For example, names a, a, b give a mapped to "2" and b
		// mapped to "1" in getValues.
		logErrorFrequencies = HashMultiset.create(logErrorNames);
	}

	@Override
	public Map<String, String> getValues() {
		return convertToStringMap(logErrorFrequencies);
	}

	public static Map<String, String> convertToStringMap(Multiset<String> logErrorFrequencies) {
		HashMap<String, String> result = new HashMap<>();
		for (Multiset.Entry<String> errorsForTrigger : logErrorFrequencies.entrySet()) {
			result.put(errorsForTrigger.getElement(), String.valueOf(errorsForTrigger.getCount()));
		}

		return result;
	}

}
