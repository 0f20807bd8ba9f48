package org.solmerio.engine.index.repository.committree;

import org.solmerio.lib.commons.collections.PairList;

/** {@link IBranchRenameHandler} that keeps all branch names. */
public class NopBranchRenameHandler implements IBranchRenameHandler {

	/** Returns the name unchanged. */
	@Override
	public String renameBranch(String branchName) {
		return branchName;
	}

	/** Returns the name unchanged. */
	@Override
	public String unrenameBranch(String branchName) {
		return branchName;
	}

	/** Returns an empty mapping. */
	@Override
	public PairList<String, String> getSortedMapping() {
		return new PairList<>();
	}
}
