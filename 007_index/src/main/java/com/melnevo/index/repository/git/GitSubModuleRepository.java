package com.melnevo.index.repository.git;

import java.net.URI;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Git repository for a sub-module, created from an already established git repository connection.
 */
public class GitSubModuleRepository extends GitRepositoryBase {

	/** Constructor */
	public GitSubModuleRepository(GitRepositoryConnection connection, URI location, ICancelable cancelable)
			throws RepositoryException {
		super(connection, location, cancelable);
	}

	@Override
	protected ISubModuleRegistry createSubModuleRegistry() {
		// The registry is bound to this sub-module repository, so sub-modules nested inside it are
		// registered recursively from here.
		return new RecursiveSubModuleRegistry(this);
	}
}
