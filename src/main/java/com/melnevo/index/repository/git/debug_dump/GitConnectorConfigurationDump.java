package com.melnevo.index.repository.git.debug_dump;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.lib.commons.string.StringUtils;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The settings of a Git connector that decide how branches are labeled, serialized to JSON as part of the Git debug
 * dump and given as the command line of the branch labeler, so that a labeling can be repeated.
 */
public class GitConnectorConfigurationDump {

	/** The default branch name. */
	@JsonProperty("default-branch")
	private final String defaultBranchName;

	/** The branch include patterns. */
	@JsonProperty("branch-includes")
	private final List<String> branchIncludePatterns;

	/** The branch exclude patterns. */
	@JsonProperty("branch-excludes")
	private final List<String> branchExcludePatterns;

	/** The patterns of important branches. */
	@JsonProperty("important-branches")
	private final List<String> importantBranchPatterns;

	/** The start date or revision, may be null. */
	@JsonProperty("start")
	private final String startRevisionOrDate;

	/** The end date or revision, may be null. */
	@JsonProperty("end")
	private final String endRevisionOrDate;

	/** Constructor. */
	public GitConnectorConfigurationDump(String defaultBranchName, IncludeExcludeRegexSupport branchPatternSupport,
			PatternList importantBranchPatterns, String startRevisionOrDate, String endRevisionOrDate) {
		this.defaultBranchName = defaultBranchName;
		this.branchIncludePatterns = branchPatternSupport.getIncludePatterns();
		this.branchExcludePatterns = branchPatternSupport.getExcludePatterns();
		this.importantBranchPatterns = importantBranchPatterns.asStringList();
		this.startRevisionOrDate = startRevisionOrDate;
		this.endRevisionOrDate = endRevisionOrDate;
	}

	/** Returns the command line options of the branch labeler for these settings, one per line. */
	public String toGitBranchLabelerCommandLineParameters() {
		List<String> lines = new ArrayList<>();
		lines.add("-d " + defaultBranchName);
		branchIncludePatterns.forEach(pattern -> lines.add("-i " + pattern));
		branchExcludePatterns.forEach(pattern -> lines.add("-x " + pattern));
		importantBranchPatterns.forEach(pattern -> lines.add("--important " + pattern));
		if (!StringUtils.isEmpty(startRevisionOrDate)) {
			lines.add("-s " + startRevisionOrDate);
		}
		if (!StringUtils.isEmpty(endRevisionOrDate)) {
			lines.add("-e " + endRevisionOrDate);
		}
		return String.join("\n", lines);
	}
}
