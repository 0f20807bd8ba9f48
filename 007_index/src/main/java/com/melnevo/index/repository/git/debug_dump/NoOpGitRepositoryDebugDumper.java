/*
 * Implements the dumper interface with empty methods, so connectors can call the record methods
 * and performDump without checks, and no repository reads or file writes happen.
 */
package com.melnevo.index.repository.git.debug_dump;

import com.melnevo.index.repository.git.GitMainRepository;

import java.util.Map;

import org.solmerio.engine.index.repository.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.repository.committree.ICommitTree;

public class NoOpGitRepositoryDebugDumper implements IGitRepositoryDebugDumper {

	/**
	 * Unlike the interface method, this one declares no RepositoryException because it never reads
	 * the repository.
	 */
	@Override
	public void recordRepositoryState(EGitRepositoryDumpState state, GitMainRepository repository) {
		// do nothing
	}

	@Override
	public void recordBranchNamesByCommitName(EGitRepositoryDumpState state,
			Map<String, String> branchNamesByCommitName) {
		// do nothing
	}

	@Override
	public void recordCommitTree(EGitRepositoryDumpState state, ICommitTree commitTree) {
		// do nothing
	}

	@Override
	public void performDump(RepositoryNeedsRollbackException rollbackException) {
		// do nothing
	}
}
