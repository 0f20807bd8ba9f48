package com.melnevo.index.repository.git;

import java.util.Optional;

import org.eclipse.jgit.revwalk.RevCommit;

/** Registry for repositories whose sub-modules are not followed: it has no sub-module. */
public class DisabledSubModuleRegistry implements ISubModuleRegistry {

	/** {@inheritDoc} */
	@Override
	public Optional<GitRepositoryBase> getSubModule(RevCommit commit, String path) {
		return Optional.empty();
	}

	/** {@inheritDoc} */
	@Override
	public void close() {
		// nothing opened
	}
}
