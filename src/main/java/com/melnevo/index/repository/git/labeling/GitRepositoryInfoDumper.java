package com.melnevo.index.repository.git.labeling;

import com.melnevo.index.repository.git.GitRepositoryInfoIndex;

import org.solmerio.engine.persistence.store.mem.InMemoryStore;

/** Holds the Git repository information that the Git command-line tools use. */
public class GitRepositoryInfoDumper {

	/** Options of the Git command-line tools for the store of the Git repository information. */
	public static class GitInfoStoreOptions {

		/** The Git repository information index, created on first use. */
		private GitRepositoryInfoIndex gitInfoIndex;

		/** Returns the Git repository information index of the tool run, kept in memory. */
		public GitRepositoryInfoIndex getGitInfoIndex() {
			if (gitInfoIndex == null) {
				gitInfoIndex = new GitRepositoryInfoIndex(new InMemoryStore());
			}
			return gitInfoIndex;
		}
	}
}
