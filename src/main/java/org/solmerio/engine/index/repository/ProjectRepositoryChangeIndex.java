package org.solmerio.engine.index.repository;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/** Stores the state of the repositories of a project as known from the analyzed revisions: branches and default branch. */
@Index(name = ProjectRepositoryChangeIndex.INDEX_NAME)
public class ProjectRepositoryChangeIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "project-repository-changes";

	/** The key of the status. */
	private static final String STATUS_KEY = "status";

	/** Constructor. */
	public ProjectRepositoryChangeIndex(IStore store) {
		super(store);
	}

	/** Returns the repository status; without stored status, one without branches and default branch. */
	public ProjectRepositoryStatus getRepositoryStatus() throws StorageException {
		byte[] value = store.getWithString(STATUS_KEY);
		if (value == null) {
			return new ProjectRepositoryStatus(null, new HashSet<>());
		}
		return StorageUtils.deserialize(value);
	}

	/** Stores the repository status. */
	public void setRepositoryStatus(ProjectRepositoryStatus status) throws StorageException {
		store.putWithString(STATUS_KEY, StorageUtils.serialize(status));
	}

	/** The branches of the repositories of a project and the default branch. */
	public static class ProjectRepositoryStatus implements Serializable {

		/** Version of this class for serialization. */
		private static final long serialVersionUID = 1;

		/** The name of the default branch, may be {@code null}. */
		private final String defaultBranchName;

		/** The names of all branches. */
		private final HashSet<String> branchNames;

		/** Creates the status. */
		public ProjectRepositoryStatus(String defaultBranchName, Collection<String> branchNames) {
			this.defaultBranchName = defaultBranchName;
			this.branchNames = new HashSet<>(branchNames);
		}

		/** Returns the name of the default branch, may be {@code null}. */
		public String getDefaultBranchName() {
			return defaultBranchName;
		}

		/** Returns the names of all branches. */
		public Set<String> getBranchNames() {
			return branchNames;
		}
	}
}
