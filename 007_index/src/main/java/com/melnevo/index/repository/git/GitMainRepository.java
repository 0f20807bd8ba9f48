package com.melnevo.index.repository.git;

import java.io.IOException;
import java.net.URI;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.shared.RepositoryException;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Represents the main (top-level) Git repository, including all subrepositories.
 * <p>
 * When used in conjunction with a version control wrapper, that shall crawl subrepositories transparently, the calling
 * code must take care to prevent any specific handling of subrepositories.
 */
public class GitMainRepository extends GitRepositoryBase {

	/** Constructor */
	public GitMainRepository(GitRepositoryConnection connection, URI repositoryPath, ICancelable cancelable)
			throws RepositoryException {
		super(connection, repositoryPath, cancelable);
	}

	/** {@inheritDoc} */
	@Override
	protected ISubModuleRegistry createSubModuleRegistry() {
		// Submodules are followed recursively only when the Git parameters enable them; otherwise
		// a registry that disables them is used.
		if (connection.gitParameters.isIncludeSubModules()) {
			return new RecursiveSubModuleRegistry(this);
		}

		return new DisabledSubModuleRegistry();
	}

	/** Returns the location description of the Git repository (e.g. Git branch name) */
	public String getLocationDescription() throws RepositoryException {
		try {
			// Gives the full ref name, e.g. "refs/heads/master", or the commit ID when HEAD is
			// detached.
			return repository.getFullBranch();
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	/** Crawls the version repository (for the given commit) for files and returns all file paths */
	public Set<String> crawl(RevCommit commit, int recursionDepth) throws RepositoryException {
		// Crawling begins at the top of the commit's tree.
		return crawl(commit, "", recursionDepth);
	}

	/** Converts revisions to timestamp */
	public Optional<Long> convertRevisionToTimestamp(String revision) {
		return GitUtils.getTimestampFromRevision(repository, revision);
	}
}
