package org.solmerio.engine.index.repository;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Stores for the files of the project's repositories the paths they have in their repository; a view restricts it to
 * one repository.
 */
@Index(name = RepositoryOriginalPathIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class RepositoryOriginalPathIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "repository-original-paths";

	/** Constructor. */
	public RepositoryOriginalPathIndex(IStore store) {
		super(store);
	}

	/** Returns the view of the paths of the repository of the given connector. */
	public RepositoryOriginalPathView createView(String repositoryIdentifier) {
		return new RepositoryOriginalPathView(repositoryIdentifier);
	}

	/** The original paths of one repository. */
	public class RepositoryOriginalPathView {

		/** The identifier of the repository's connector. */
		private final String repositoryIdentifier;

		/** Constructor. */
		private RepositoryOriginalPathView(String repositoryIdentifier) {
			this.repositoryIdentifier = repositoryIdentifier;
		}
	}
}
