package com.melnevo.service.commits;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.base.ICommitFilter;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Filter that applies another filter and then keeps only the objects whose commit is on one of the given branches.
 * Commits without a branch name are on the default branch.
 * 
 * @param <T>
 *            the type of the filtered objects.
 */
public class BranchFilter<T extends CommitAssociatedObjectBase> implements ICommitFilter<T> {

	/** The names of the branches to keep. */
	private final Set<String> branches;

	/** The filter applied first. */
	private final ICommitFilter<T> delegate;

	/** Used to resolve the default branch name. */
	private final CommitDescriptorIndex commitDescriptorIndex;

	/** Constructor. */
	public BranchFilter(Set<String> branches, ICommitFilter<T> delegate, CommitDescriptorIndex commitDescriptorIndex) {
		this.branches = branches;
		this.delegate = delegate;
		this.commitDescriptorIndex = commitDescriptorIndex;
	}

	/** {@inheritDoc} */
	@Override
	public List<? extends T> filter(List<? extends T> objects) throws StorageException {
		String defaultBranchName = commitDescriptorIndex.getDefaultBranchName();
		List<T> result = new ArrayList<>();
		for (T object : delegate.filter(objects)) {
			String branchName = object.getCommit().getBranchName();
			if (branchName == null) {
				branchName = defaultBranchName;
			}
			if (branches.contains(branchName)) {
				result.add(object);
			}
		}
		return result;
	}
}
