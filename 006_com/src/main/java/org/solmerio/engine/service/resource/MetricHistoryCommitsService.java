package org.solmerio.engine.service.resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.AnalysisAwareQueryBasedCachingService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Service for retrieving the full commit descriptors (with branches) for a list of provided points in time.
 */
@ASolmeRioService(id = "metric-history-commits/", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns the full commits (with branch name) for points in time of a metric history trend.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<CommitDescriptor>", description = "Returns the commit descriptors for points in time on a history trend. "
		+ "The end point of the trend is given via the end parameter. The timestamps to look up are provided comma separated at the target.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = MetricHistoryService.END_PARAMETER_NAME, description = "The end of the history range (in milliseconds since 1970). If not provided, end with current date."),
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") })
public class MetricHistoryCommitsService extends AnalysisAwareQueryBasedCachingService {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkReadCurrentProject();

		determineHistoryOption(query);

		SchemaAwareStorageSystem projectStorageSystem = getProjectStorageSystem();

		long now = DateUtils.getNow().getTime();

		// first, determine the actual end commit and the relevant index
		CommitDescriptor endCommit = MetricHistoryService.getEndCommit(query, projectStorageSystem, now);
		CommitDescriptorIndex commitDescriptorIndex = openCommitDescriptorIndex();
		// A lower bound of 0 searches the whole history. If no actual commit is found, the
		// requested end is used as it is.
		CommitDescriptor realEnd = commitDescriptorIndex.getFirstActualCommitBeforeOrAt(endCommit, 0L)
				.orElse(endCommit);
		List<CommitDescriptor> relevantCommits = commitDescriptorIndex
				.getCommitHistoryWithFirstParentCommits(realEnd, 0L);
		// The binary search in lookupTimestampForTrend needs the list in ascending timestamp
		// order. The history is reversed here to give that order.
		Collections.reverse(relevantCommits);
		String defaultBranchName = commitDescriptorIndex.getDefaultBranchName();

		// for each provided timestamp, look up the commit information
		List<CommitDescriptor> result = new ArrayList<>();
		// The target holds comma-separated timestamps, each of which is trimmed. A single
		// unparsable entry, including an empty target, fails the whole request with a bad request
		// error.
		for (String timestampString : query.getTarget().split(",")) {
			long timestamp;
			try {
				timestamp = Long.parseLong(timestampString.trim());
			} catch (NumberFormatException e) {
				throw new BadRequestException("Not a valid timestamp: " + timestampString);
			}
			CommitDescriptor lookup = lookupTimestampForTrend(timestamp, relevantCommits, defaultBranchName);
			// Results keep the order of the timestamps in the target.
			result.add(lookup);
		}

		return serializeObjectToHttp(result, query);
	}

	/**
	 * Perform a lookup in the history for a given timestamp to see if we returned full metrics for this commit, if so
	 * return the full commit (including branch). Otherwise returns a descriptor for the timestamp on the branch of the
	 * preceding commit, or on the default branch if there is no preceding commit.
	 */
	private static CommitDescriptor lookupTimestampForTrend(long timestamp, List<CommitDescriptor> commits,
			String defaultBranchName) {
		// The comparator looks only at timestamps. An exact hit returns the stored commit together
		// with its real branch.
		int index = Collections.binarySearch(commits, CommitDescriptor.createUnbranchedDescriptor(timestamp),
				Comparator.comparingLong(CommitDescriptor::getTimestamp));
		if (index >= 0) {
			return commits.get(index);
		}
		// Turns the negative binarySearch result into the insertion point. Example: commits at 10,
		// 20 and 30 with a lookup of 25 give -3, so the index is 2 and the branch of the commit at
		// 20 is used.
		index = -index - 1;
		// The timestamp is older than every known commit, so there is no preceding branch and the
		// default branch is used.
		if (index == 0) {
			return new CommitDescriptor(defaultBranchName, timestamp);
		}
		String branchName = commits.get(index - 1).getBranchName();
		return new CommitDescriptor(branchName, timestamp);
	}

}
