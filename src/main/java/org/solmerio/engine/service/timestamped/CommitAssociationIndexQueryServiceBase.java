package org.solmerio.engine.service.timestamped;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.base.CommitAssociationIndexUtils.EBranchFollowMode;
import org.solmerio.engine.index.base.ICommitFilter;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.ServiceException;

/**
 * Base class of services that return the entries of an index of objects associated with commits that are older or
 * newer than a cutoff commit, on the branch of the cutoff commit and filtered by the subclass. The cutoff is given by
 * the commit parameter ({@value #COMMIT_PARAMETER}, default: the head of the default branch). Without
 * {@value #NEWER_PARAMETER} the entries at or before the cutoff are returned, newest first; with it those after the
 * cutoff, oldest first. {@value #MAX_PARAMETER} limits the number of entries (default: all).
 * 
 * @param <T>
 *            the type of the entries.
 */
public abstract class CommitAssociationIndexQueryServiceBase<T extends RepositoryLogEntry> extends SolmeRioServiceBase {

	/** The parameter that asks for the entries after the cutoff. */
	public static final String NEWER_PARAMETER = "newer";

	/** The parameter that limits the number of entries. */
	public static final String MAX_PARAMETER = "max";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		checkPreconditionsAndPermissions(query);
		CommitDescriptor cutoff = parseCommit(query.getStringParameter(COMMIT_PARAMETER));
		int max = query.getIntParameter(MAX_PARAMETER, Integer.MAX_VALUE);
		long cutoffEnd = cutoff.getTimestamp();
		if (cutoffEnd < Long.MAX_VALUE) {
			cutoffEnd++;
		}
		List<T> entries;
		if (query.getBooleanParameter(NEWER_PARAMETER)) {
			entries = getIndex().getEntries(cutoffEnd, Long.MAX_VALUE);
		} else {
			entries = getIndex().getEntries(0, cutoffEnd);
			Collections.reverse(entries);
		}
		List<? extends T> filtered = createFilter(EBranchFollowMode.BRANCH, cutoff.getBranchName()).filter(entries);
		return serializeObjectToHttp(postProcess(new ArrayList<>(filtered.subList(0, Math.min(max, filtered.size())))),
				query);
	}

	/** Checks the permissions of the current user and reads the parameters of the query. */
	protected abstract void checkPreconditionsAndPermissions(HttpQuery query) throws ServiceException, StorageException;

	/** Returns the index holding the entries. */
	protected abstract RepositoryLogIndex getIndex() throws StorageException;

	/** Creates the filter of the entries on the given branch. */
	protected abstract ICommitFilter<T> createFilter(EBranchFollowMode followMode, String branch)
			throws StorageException;

	/** Completes the returned entries (e.g. with the parents of their commits). */
	protected abstract List<? extends T> postProcess(List<? extends T> results) throws StorageException;
}
