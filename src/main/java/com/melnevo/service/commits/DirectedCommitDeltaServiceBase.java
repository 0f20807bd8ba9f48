package com.melnevo.service.commits;

import com.melnevo.index.merge_request.MergeBaseInfo;
import com.melnevo.index.merge_request.MergeBaseResolver;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;

/**
 * Base class for services that work on the delta between a source commit (e.g. the head of a merge request) and a
 * target commit (e.g. the head of the branch it is merged into), given by the parameters
 * {@value #SOURCE_PARAMETER} and {@value #TARGET_PARAMETER}.
 */
public abstract class DirectedCommitDeltaServiceBase extends SolmeRioServiceBase {

	/** Name of the parameter for the source commit. */
	public static final String SOURCE_PARAMETER = "source";

	/** Name of the parameter for the target commit. */
	public static final String TARGET_PARAMETER = "target";

	/** The source commit of the current request. */
	private CommitDescriptor sourceCommit;

	/** The target commit of the current request. */
	private CommitDescriptor targetCommit;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkReadCurrentProject();
		query.requireParameter(SOURCE_PARAMETER);
		query.requireParameter(TARGET_PARAMETER);
		sourceCommit = parseCommit(query.getStringParameter(SOURCE_PARAMETER));
		targetCommit = parseCommit(query.getStringParameter(TARGET_PARAMETER));
		return processCommitDelta(query, sourceCommit, targetCommit);
	}

	/** Processes the request for the given (resolved) source and target commits. */
	protected abstract HttpResult processCommitDelta(HttpQuery query, CommitDescriptor sourceCommit,
			CommitDescriptor targetCommit) throws ServiceException, StorageException;

	/**
	 * Returns the merge base of the source and target commit of the current request, together with the commits of
	 * the source that are not in the target.
	 * 
	 * @throws BadRequestException
	 *             if the commits have no common ancestor in the analyzed history.
	 */
	protected MergeBaseInfo getMergeBaseInfo() throws StorageException, BadRequestException {
		return MergeBaseResolver.computeMergeBaseInfo(sourceCommit, targetCommit, openCommitDescriptorIndex())
				.orElseThrow(() -> new BadRequestException("Could not find a common ancestor commit for "
						+ sourceCommit + " and " + targetCommit + "."));
	}
}
