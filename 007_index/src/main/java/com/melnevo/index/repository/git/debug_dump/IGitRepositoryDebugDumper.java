package com.melnevo.index.repository.git.debug_dump;

import com.melnevo.index.repository.git.GitMainRepository;

import java.util.Map;

import org.solmerio.engine.index.repository.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Records the Git repository state at specified stages of either a synchronize or a label call from a Git
 * repository connector.
 */
public interface IGitRepositoryDebugDumper {
	/**
	 * Recorded data stays in memory and is written out only by performDump.
	 */
	void recordRepositoryState(EGitRepositoryDumpState state, GitMainRepository repository) throws RepositoryException;

	void recordBranchNamesByCommitName(EGitRepositoryDumpState state, Map<String, String> branchNamesByCommitName);

	void recordCommitTree(EGitRepositoryDumpState state, ICommitTree commitTree);

	/**
	 * Writes everything recorded so far, tagged with the rollback id of the given exception.
	 */
	void performDump(RepositoryNeedsRollbackException rollbackException);
}
