/*
 * Collects the uniform paths of a project's parse-log entries whose commit lies before
 * endTimestamp, and counts how often each path occurs. The entries come from the project's
 * ParseLogIndex, or, in legacy mode, from a server's "parse-log-detailed" service. Both routes go
 * through extractPathsWithErrors, so the same time filter applies to each. The paths are wrapped
 * in a HashMultiset inside a LogErrorsComparisonContribution labelled "Parse Log Errors".
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.google.common.collect.HashMultiset;
import com.melnevo.index.parse_log.DetailedParseLogEntry;
import com.melnevo.index.parse_log.ParseLogIndex;

import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClientUtils;

/**
 * Extracts parse and extraction log entries to compare them across Melnevo instances.
 */
public class ParseLogErrorsComparisonContributor extends ProjectComparisonContributorBase {

	/** Constructor */
	public ParseLogErrorsComparisonContributor(StorageLayer storageLayer, String projectId, String projectAlias,
			long endTimestamp) {
		super(storageLayer, endTimestamp, projectId, projectAlias);
	}

	/** {@inheritDoc} */
	@Override
	public LogErrorsComparisonContribution createComparisonInput() throws StorageException {

		List<String> uniformPathsWithParseErrors = extractPathsWithErrors(
				getProjectStorageSystem().openProjectIndex(ParseLogIndex.class, null).getAllParseLogEntries());
		// HashMultiset keeps duplicate paths as counts, so a file with three entries shows up once
		// with a count of 3.
		return new LogErrorsComparisonContribution("Parse Log Errors", projectAlias,
				HashMultiset.create(uniformPathsWithParseErrors));
	}

	/** {@inheritDoc} */
	@Override
	public LogErrorsComparisonContribution createComparisonInputLegacy(ServerDetails serverDetails)
			throws ServiceCallException {
		List<String> uniformPathsWithParseErrors = extractPathsWithErrors(
				ServiceClientUtils.simpleGetCall("parse-log-detailed", List.class, getProjectId(),
						serverDetails));
		return new LogErrorsComparisonContribution("Parse Log Errors", projectAlias,
				HashMultiset.create(uniformPathsWithParseErrors));
	}

	private List<String> extractPathsWithErrors(List<DetailedParseLogEntry> logEntries) {
		// The comparison is strict, so an entry whose commit timestamp equals endTimestamp is left
		// out. Each entry that passes adds its path once, whatever kind of entry it is.
		return logEntries.stream().filter(logEntry -> logEntry.getCommit().getTimestamp() < endTimestamp)
				.map(DetailedParseLogEntry::getUniformPath).collect(Collectors.toList());
	}

}
