package com.melnevo.index.repository.git;

import java.util.Optional;

import org.eclipse.jgit.revwalk.RevCommit;
import org.solmerio.engine.index.shared.RepositoryException;

/** Gives access to the repositories of the sub-modules of a Git repository. */
public interface ISubModuleRegistry {

	/**
	 * Returns the repository of the sub-module at the given path in the given commit, or empty if sub-modules are not
	 * followed or the commit has no sub-module there.
	 */
	Optional<GitRepositoryBase> getSubModule(RevCommit commit, String path) throws RepositoryException;

	/** Closes the opened sub-module repositories. */
	void close();
}
