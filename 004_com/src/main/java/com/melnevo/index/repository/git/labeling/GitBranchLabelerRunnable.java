/*
 * Command-line runnable that opens a Git repository from the `-r` URI and prints the revision of
 * every node in a commit tree, sorted, along with the run time. The option setters must run before
 * `doRun`, since `doRun` reads both fields. `doRun` builds a connection with fixed arguments and a
 * fresh in-memory info index, expands a tree loaded from a new in-memory commit tree index, then
 * prints.
 */
package com.melnevo.index.repository.git.labeling;

import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryInfoIndex;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Comparator;
import java.util.Optional;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.core.driver.runner.SolmeRioRunnableBase;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.logging.NoOpLogger;
import org.solmerio.lib.commons.options.Option;

public class GitBranchLabelerRunnable extends SolmeRioRunnableBase {

	/**
	 * Passed to the connection as its default branch unless `-d` overrides it.
	 */
	private String defaultBranchName = "master";

	private URI repositoryPath;

	@Option(shortName = 'd', longName = "default", description = "sets the default branch name")
	public void setDefaultBranchName(String defaultBranchName) {
		this.defaultBranchName = defaultBranchName;
	}

	@Option(shortName = 'r', longName = "repository", description = "sets the repository path")
	public void setRepositoryPath(String path) {
		try {
			// A path that is not valid URI syntax ends the process with exit status 1 here, so
			// `doRun` never sees a half-set value.
			repositoryPath = new URI(path);
		} catch (URISyntaxException e) {
			System.err.println("Invalid repository path: " + e.getMessage());
			System.exit(1);
		}
	}

	@Override
	protected void doRun() {
		// Without `-r` there is no repository to open, so the usage text is printed instead of
		// building a connection.
		if (repositoryPath == null) {
			System.err.println("Repository path missing!");
			printUsageAndExit();
		}
		try {
			GitRepositoryConnection connection = new GitRepositoryConnection("test", defaultBranchName,
					new IncludeExcludeAntPatternSupport(), new IncludeExcludeAntPatternSupport(), "", "", true,
					new IncludeExcludeRegexSupport(),
					repositoryPath, "", "", null, "project", new GitRepositoryInfoIndex(new InMemoryStore()), false,
					10, Optional.empty(), new NoOpLogger());

			// The clock starts after the connection is built, so the reported time covers
			// expanding the tree and printing its revisions.
			long start = System.currentTimeMillis();

			CommitTree commitTree = new CommitTreeIndex(new InMemoryStore()).loadTree();
			connection.expandCommitTree(commitTree);

			// `getAllNodes` is not ordered by revision, so the stream sorts by each node's
			// revision before printing one per line.
			commitTree.getAllNodes().stream().map(CommitTreeNode::getRevision)
					.sorted(Comparator.comparing(CommitTreeRevision::getRevision)).forEach(System.out::println);

			// Dividing by 1000.0 keeps the fraction, e.g. 2500 ms prints as "2.5 sec".
			System.out.println("Processing took " + ((System.currentTimeMillis() - start) / 1000.0) + " sec");
		} catch (StorageException | RepositoryException e) {
			// Storage and repository failures are only printed, so the run ends without the timing
			// line and without a nonzero exit status.
			e.printStackTrace();
		}
	}
}
