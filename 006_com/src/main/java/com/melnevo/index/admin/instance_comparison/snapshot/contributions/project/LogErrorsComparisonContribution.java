/*
 * Holds, for one project, how often each log string occurred, in a Guava Multiset. getValues
 * renders these counts with the static helper of the global maintenance-log contribution, so
 * project and global log errors come out in the same format.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.google.common.collect.Multiset;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.global.MaintenanceLogErrorsComparisonContribution;

import java.util.Map;

/**
 * Contains parse and extraction log entries to compare them across Melnevo instances.
 */
public class LogErrorsComparisonContribution extends ProjectComparisonContributionBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Each distinct string is stored once, together with how many times it was added.
	 */
	private final Multiset<String> logErrorFrequencies;

	/** Constructor */
	public LogErrorsComparisonContribution(String contributor, String project,
			Multiset<String> logErrorFrequencies) {
		super(contributor, project);
		this.logErrorFrequencies = logErrorFrequencies;
	}

	/** {@inheritDoc} */
	@Override
	public Map<String, String> getValues() {
		return MaintenanceLogErrorsComparisonContribution.convertToStringMap(logErrorFrequencies);
	}
}
