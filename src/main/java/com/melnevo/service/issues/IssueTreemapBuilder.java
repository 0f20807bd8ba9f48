/*
 * Counts, for each file below a path, how many distinct issues changed it, giving the numbers a
 * treemap is colored by. For each issue id, the commit-issue mapping index gives its commits, and
 * the log file index gives the file entries those commits touched below the path. Issue ids are
 * gathered per file in sets, then reduced to their sizes.
 */
package com.melnevo.service.issues;

import com.melnevo.service.metrics.treemap.builder.NumericValueTreeMapBuilderBase;

import java.awt.Color;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Builds a treemap whose files are colored by the number of the given issues that changed them (via the commits
 * associated with the issues).
 */
public class IssueTreemapBuilder extends NumericValueTreeMapBuilderBase<Integer> {

	/** The ids of the issues. */
	private final List<String> issueIds;

	/** Maps issues to their commits. */
	private final RepositoryCommitIssueMappingIndex commitMappingIndex;

	/** The files changed by commits. */
	private final RepositoryLogFileIndex logFileIndex;

	/** Constructor. */
	public IssueTreemapBuilder(Pattern includePattern, Pattern excludePattern, MetricDirectoryIndex metricDirectoryIndex,
			MetricDirectorySchema metricDirectorySchema, int areaMetricIndex, Object colorMetricDefaultValue,
			Color baseColor, ILogger logger, List<String> issueIds, RepositoryCommitIssueMappingIndex commitMappingIndex,
			RepositoryLogFileIndex logFileIndex) {
		super(includePattern, excludePattern, metricDirectoryIndex, metricDirectorySchema, areaMetricIndex,
				colorMetricDefaultValue, baseColor, logger);
		this.issueIds = issueIds;
		this.commitMappingIndex = commitMappingIndex;
		this.logFileIndex = logFileIndex;
	}

	/** {@inheritDoc} */
	@Override
	protected Map<String, Integer> calculateValues(String path) throws StorageException {
		// Sets rather than counters make an issue count once per file, even if several of its
		// commits touched the file or its id appears twice in the list: issue A with two commits
		// on file X and issue B with one gives X the set {A, B}, so the value 2.
		Map<String, Set<String>> issuesByFile = new HashMap<>();
		for (String issueId : issueIds) {
			List<CommitDescriptor> commits = commitMappingIndex.getCommitsForIssue(issueId);
			for (RepositoryLogFileEntry entry : logFileIndex.getEntriesByCommitsAndPath(commits, path)) {
				issuesByFile.computeIfAbsent(entry.getUniformPath(), file -> new HashSet<>()).add(issueId);
			}
		}
		Map<String, Integer> result = new HashMap<>();
		// Files that no issue touched get no entry at all, rather than a zero.
		issuesByFile.forEach((file, issues) -> result.put(file, issues.size()));
		return result;
	}
}
