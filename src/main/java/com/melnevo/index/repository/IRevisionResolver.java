package com.melnevo.index.repository;

import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Resolves revisions of a repository (e.g. commit hashes) to the commits of the project.
 */
public interface IRevisionResolver {

	/** Returns the commit of the given revision, or empty if the revision cannot be resolved. */
	Optional<CommitDescriptor> resolveToCommitDescriptor(String revision) throws StorageException;
}
