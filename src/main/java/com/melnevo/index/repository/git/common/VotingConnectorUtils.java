package com.melnevo.index.repository.git.common;

import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntryAggregate;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** Helpers for the connectors that vote on merge requests. */
public class VotingConnectorUtils {

	/** Returns the repository log entry of the given commit; a commit without one is an error. */
	public static RepositoryLogEntryAggregate getLogEntryForCommitOrThrow(SchemaAwareStorageSystem projectStorageSystem,
			CommitDescriptor commit) throws StorageException {
		RepositoryLogEntryAggregate entry = projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null)
				.getEntry(commit);
		if (entry == null) {
			throw new StorageException("No repository log entry found for commit " + commit);
		}
		return entry;
	}
}
