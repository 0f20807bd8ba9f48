package org.solmerio.engine.index.core;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Resolves history access options of a project that name no branch: they access the project's
 * default branch (as stored in the {@link CommitDescriptorIndex}). The default branch name is read
 * once and kept.
 */
public class CommitResolver {

	/** The default branch name, once read. */
	private String defaultBranchName;

	/**
	 * Returns the option to use instead of the given one (which may be null) in the given project
	 * storage system.
	 */
	public HistoryAccessOption resolve(HistoryAccessOption option, SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		if (option != null && option.getBranchName() != null) {
			return option;
		}
		String branchName = getDefaultBranchName(projectStorageSystem);
		if (branchName == null) {
			return option;
		}
		if (option == null || option.getTimestamp() == null) {
			return HistoryAccessOption.readHead(branchName);
		}
		return HistoryAccessOption.readTimestamp(branchName, option.getTimestamp());
	}

	/** Returns the default branch name of the project (null if not set). */
	private synchronized String getDefaultBranchName(SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		if (defaultBranchName == null) {
			defaultBranchName = projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null)
					.getDefaultBranchName();
		}
		return defaultBranchName;
	}
}
