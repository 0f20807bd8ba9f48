package org.solmerio.engine.service.resource;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * Utility methods for services that work on a time interval, given by the
 * parameters {@value #BASELINE_PARAMETER} (start) and {@value #END_PARAMETER}
 * (end). Both hold commits in service format, e.g. "branch:timestamp".
 */
public class TimeIntervalBasedServiceUtils {

	/** The parameter holding the start (baseline) of the interval. */
	public static final String BASELINE_PARAMETER = "baseline";

	/** The parameter holding the end of the interval. */
	public static final String END_PARAMETER = "end";

	/** The parameter used as end of the interval if {@value #END_PARAMETER} is missing. */
	public static final String COMMIT_PARAMETER = "t";

	/**
	 * Returns the baseline commit of the query.
	 * 
	 * @throws BadRequestException
	 *             if the baseline parameter is missing or invalid.
	 */
	public static CommitDescriptor getBaselineCommit(HttpQuery query,
			IFactory<CommitDescriptorIndex, StorageException> commitDescriptorIndexFactory)
			throws BadRequestException, StorageException {
		query.requireParameter(BASELINE_PARAMETER);
		return parseAndResolve(query.getStringParameter(BASELINE_PARAMETER), commitDescriptorIndexFactory);
	}

	/**
	 * Returns the end commit of the query. Without end parameter, the commit
	 * parameter is used, and without both, the head of the default branch.
	 */
	public static CommitDescriptor getEndCommit(HttpQuery query,
			IFactory<CommitDescriptorIndex, StorageException> commitDescriptorIndexFactory)
			throws BadRequestException, StorageException {
		String end = query.getStringParameter(END_PARAMETER, query.getStringParameter(COMMIT_PARAMETER));
		return parseAndResolve(end, commitDescriptorIndexFactory);
	}

	/** Parses the commit in service format and resolves it. */
	private static CommitDescriptor parseAndResolve(String commit,
			IFactory<CommitDescriptorIndex, StorageException> commitDescriptorIndexFactory)
			throws BadRequestException, StorageException {
		try {
			return UnresolvedCommitDescriptorUtils.resolve(UnresolvedCommitDescriptorUtils.parseCommit(commit),
					commitDescriptorIndexFactory);
		} catch (javax.ws.rs.BadRequestException e) {
			throw new BadRequestException(e.getMessage(), e);
		}
	}
}
