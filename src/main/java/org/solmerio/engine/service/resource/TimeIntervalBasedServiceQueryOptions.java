package org.solmerio.engine.service.resource;

import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * The baseline and the end of the time interval of a request, as query parameters in service call format (e.g.
 * <code>branch:timestamp</code>).
 */
public class TimeIntervalBasedServiceQueryOptions {

	/** The baseline commit. */
	@QueryParam(TimeIntervalBasedServiceUtils.BASELINE_PARAMETER)
	private String baseline;

	/** The end commit; the head of the default branch if not given. */
	@QueryParam(TimeIntervalBasedServiceUtils.END_PARAMETER)
	private String end;

	/** Returns the resolved baseline commit. */
	public CommitDescriptor getBaselineCommit(IFactory<CommitDescriptorIndex, StorageException> commitDescriptorIndexFactory)
			throws StorageException {
		return UnresolvedCommitDescriptorUtils.parseAndResolveCommit(baseline, commitDescriptorIndexFactory);
	}

	/** Returns the resolved end commit. */
	public CommitDescriptor getEndCommit(IFactory<CommitDescriptorIndex, StorageException> commitDescriptorIndexFactory)
			throws StorageException {
		return UnresolvedCommitDescriptorUtils.parseAndResolveCommit(end, commitDescriptorIndexFactory);
	}
}
