package com.melnevo.index.repository.git;

import com.melnevo.index.repository.git.labeling.GitRepositoryInfoDumper;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;
import java.util.regex.Pattern;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.AdjustAllCommits;
import org.solmerio.engine.index.repository.TimestampAdjustmentIndex;
import org.solmerio.engine.index.repository.base.RepositoryConnectorBaseParameterStep;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.run.PostponedRollbackIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.options.CommandLineBase;
import org.solmerio.lib.commons.options.Option;
import org.solmerio.lib.commons.options.OptionHandler;

/**
 * Abstract base class for Eclipse Git api based command line
 * tools to inspect / manipulate Git repositories.
 */
public abstract class GitCommandLineToolBase extends CommandLineBase<Exception> {

	/** The include/exclude for relevant branches. */
	private final IncludeExcludeRegexSupport branchIncludesExcludes = new IncludeExcludeRegexSupport();

	/** The patterns for important branches. */
	private final PatternList importantBranches = new PatternList();

	/** The optional start date/revision. */
	private String startDateOrRevision = "";

	/** The optional end date/revision. */
	private String endDateOrRevision = "";

	/** The default branch name. */
	protected String defaultBranchName = "master";

	/** The repository path */
	protected URI repositoryPath;

	/** The Git info store options **/
	@OptionHandler
	private final GitRepositoryInfoDumper.GitInfoStoreOptions gitInfoStoreOptions = new GitRepositoryInfoDumper.GitInfoStoreOptions();

	/** Sets the repository path */
	@Option(shortName = 'r', longName = "repository", description = "sets the repository path")
	public void setRepositoryPath(String path) {
		try {
			if (!path.startsWith("file://")) {
				path = "file://" + path;
			}
			repositoryPath = new URI(path);
		} catch (URISyntaxException e) {
			CCSMAssert.fail("Invalid repository path", e);
		}
	}

	/** Sets the default branch name */
	@Option(shortName = 'd', longName = "default", description = "sets the default branch name")
	public void setDefaultBranchName(String defaultBranchName) {
		this.defaultBranchName = defaultBranchName;
	}

	/** Adds an important branch pattern */
	@Option(longName = "important", description = "adds an important branch pattern")
	public void addImportantBranch(String pattern) {
		// Compiled right away, so an invalid regex fails while the options are parsed, not later.
		importantBranches.add(Pattern.compile(pattern));
	}

	/** Adds a branch include pattern */
	@Option(shortName = 'i', longName = "include", description = "adds a branch include pattern")
	public void addBranchInclude(String pattern) {
		branchIncludesExcludes.addIncludePattern(pattern);
	}

	/** Adds a branch exclude pattern */
	@Option(shortName = 'x', longName = "exclude", description = "adds a branch exclude pattern")
	public void addBranchExclude(String pattern) {
		branchIncludesExcludes.addExcludePattern(pattern);
	}

	/** Sets the start date/revision */
	@Option(shortName = 's', longName = "start", description = "the start date/revision")
	public void setStartDateOrRevision(String startDateOrRevision) {
		this.startDateOrRevision = startDateOrRevision;
	}

	/** Sets the end date/revision */
	@Option(shortName = 'e', longName = "end", description = "the end date/revision")
	public void setEndDateOrRevision(String endDateOrRevision) {
		this.endDateOrRevision = endDateOrRevision;
	}

	/** Creates the git repository connection */
	protected GitRepositoryConnection createGitRepositoryConnection() throws RepositoryException, StorageException {
		// The repository option is the one required input; without it the usage is printed before
		// anything is built.
		if (repositoryPath == null) {
			printError("Repository path missing!");
			printUsageAndExit();
		}

		// Branching is always on, and the start and end values are passed even when the options
		// were not given.
		RepositoryConnectorBaseParameterStep baseParameters = RepositoryConnectorBaseParameterStep
				.builder("test", defaultBranchName).withBranchPattern(branchIncludesExcludes).withBranchingEnabled(true)
				.withStartRevision(startDateOrRevision).withEndRevision(endDateOrRevision).build();

		// All indexes use fresh in-memory stores, so nothing persists between runs; only the Git
		// info index comes from the command line options. Clones go to the temporary directory.
		GitRepositoryConnectorParameterStep gitParameters = GitRepositoryConnectorParameterStep
				.builder(new ServerOptionIndex(new InMemoryStore()), null, gitInfoStoreOptions.getGitInfoIndex(),
						new PostponedRollbackIndex(new InMemoryStore()), null)
				.withImportantBranchPatterns(importantBranches.asStringList())
				.withCloneDirectory(FileSystemUtils.getTmpDir().toPath()).build();

		// Never cancelled, so connection work runs until it completes.
		return new GitRepositoryConnection(baseParameters, gitParameters, repositoryPath, "", null, Optional.empty(),
				ICancelable.neverCanceled());
	}

	/**
	 * Expands the commit tree of the given repository connection
	 *
	 * @param adjustTimeStamps if the timestamps of all commits should be adjusted to be monotonically increasing
	 */
	protected CommitTree expandCommitTree(GitRepositoryConnection connection, boolean adjustTimeStamps)
			throws StorageException, RepositoryException {
		// A fresh in-memory commit tree for each call; expanding fills it with the repository's
		// commits.
		CommitTree commitTreeIndex = new CommitTreeIndex(new InMemoryStore()).loadTree();
		connection.expandCommitTree(commitTreeIndex);

		// Adjustment works on the expanded nodes, so it must come after expandCommitTree.
		if (adjustTimeStamps) {
			new AdjustAllCommits(new TimestampAdjustmentIndex(new InMemoryStore()))
					.adjustTimestamps(commitTreeIndex.getAllNodes());
		}

		return commitTreeIndex;
	}
}
