package org.solmerio.engine.index.repository;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * A connection to a repository (e.g. a version control system): it fills a commit tree with the commits of the
 * repository and gives access to the changes and the file contents of each commit.
 */
public interface IRepositoryConnection {

	/** Returns the identifier of this connection, which keeps its contents apart from those of other connections. */
	String getConnectionIdentifier();

	/** Returns the name of the default branch. */
	String getDefaultBranchName();

	/** Returns a description of the location of the repository (e.g. its URL), for display. */
	String getLocationDescription() throws RepositoryException;

	/** Returns whether the path (relative to the repository) is included in the analysis. */
	boolean isIncluded(String path);

	/** Returns whether the path (relative to the repository) is test code. */
	boolean isTestCode(String path);

	/** Adds the commits of the repository that are not yet in the tree; returns whether the tree is complete. */
	boolean expandCommitTree(ICommitTree commitTree) throws RepositoryException;

	/** Returns the paths of all included files at the revision. */
	Set<String> crawl(CommitTreeRevision revision) throws RepositoryException;

	/** Returns the changes of the revision compared to the parent revision. */
	RepositoryChangeSet getChangeSet(CommitTreeRevision revision, CommitTreeRevision parentRevision)
			throws RepositoryException;

	/** Returns the author and the commit message of the revision. */
	Pair<String, String> getAuthorAndCommitMessage(CommitTreeRevision revision, List<CommitTreeRevision> parentRevisions)
			throws RepositoryException;

	/** Returns the email address of the revision's author; empty if the repository records none. */
	default String getEmail(CommitTreeRevision revision, List<CommitTreeRevision> parentRevisions)
			throws RepositoryException {
		return "";
	}

	/** Returns the contents of the files with the given paths at the revision, in the order of the paths. */
	List<byte[]> getContent(List<String> paths, CommitTreeRevision revision) throws RepositoryException;

	/** Releases the resources of the connection. */
	void close() throws RepositoryException;
}
