package com.melnevo.service.merge_request;

import com.melnevo.index.merge_request.MergeBaseCacheIndex;
import com.melnevo.index.merge_request.MergeBaseInfo;
import com.melnevo.index.merge_request.MergeBaseResolver;
import com.melnevo.service.commits.DirectedCommitDeltaServiceBase;

import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * A Merge Request REST-Service, which for a given SOURCE branch (where the
 * changes are) and a TARGET branch (where the changes will be merged to)
 * returns the <br>
 * <ul>
 * <li>merge-base: the common ancestor in the branch-tree</li>
 * <li>the full merge parent information (unless only the merge-base is
 * requested)</li>
 * <li>the key under which the merge parent information was cached</li>
 * </ul>
 * or an error message if no common ancestor could be found.
 */
@ASolmeRioService(id = "merge-request-parent-info", type = ESolmeRioServiceType.WEB_UI, scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "A service which returns information on the parent commits for a merge request (merge-base, source-only ancestors).")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "MergeRequestParentInfoTransport", description = "Returns a MergeRequestParentInfoTransport object containing the merge information or error messages.")
@ASolmeRioServiceParameterDoc(name = MergeRequestParentInfoService.ONLY_MERGE_BASE, description = "Whether only the merge-base field in the MergeRequestParentInfoTransport should be filled.", methods = EHttpMethod.GET)
public class MergeRequestParentInfoService extends DirectedCommitDeltaServiceBase {

	/** {@value} */
	static final String ONLY_MERGE_BASE = "onlyMergeBase";

	/** {@inheritDoc} */
	@Override
	protected HttpResult processCommitDelta(HttpQuery query, CommitDescriptor sourceCommit,
			CommitDescriptor targetCommit) throws StorageException {
			// An empty result means no common ancestor was found, for example when the analyzed
			// history is too short.
			Optional<MergeBaseInfo> mergeParentInfo = MergeBaseResolver.computeMergeBaseInfo(sourceCommit, targetCommit,
					openCommitDescriptorIndex());

			MergeRequestParentInfoTransport transportObject;

			// The only-merge-base flag only matters when a merge base exists; otherwise the error
			// branch below is taken either way.
			if (query.getBooleanParameter(ONLY_MERGE_BASE) && mergeParentInfo.isPresent()) {
				// Both found cases store the merge info in the cache and return its key, even when
				// only the merge base is requested.
				String storageKey = openProjectIndex(MergeBaseCacheIndex.class, null).insertMergeParentInfoFor(
						mergeParentInfo.get(), sourceCommit, targetCommit);
				// Only the merge base and the cache key are filled; the full info is left null.
				transportObject = new MergeRequestParentInfoTransport(mergeParentInfo.get().mergeBase, null, null,
						storageKey);
			} else if (mergeParentInfo.isPresent()) {
				String storageKey = openProjectIndex(MergeBaseCacheIndex.class, null).insertMergeParentInfoFor(
						mergeParentInfo.get(), sourceCommit, targetCommit);
				transportObject = new MergeRequestParentInfoTransport(mergeParentInfo.get().mergeBase,
						mergeParentInfo.get(), null, storageKey);
			} else {
				// With no ancestor there is no cache entry, so the key stays null and only the
				// message is set.
				transportObject = new MergeRequestParentInfoTransport(null, null,
						"Could not find a common ancestor commit for " + sourceCommit + " and " + targetCommit
								+ ". Maybe the analyzed history is too short?",
						null);
			}
			return serializeObjectToHttp(transportObject, query);
	}

	/**
	 * Wrapper transport class for the REST return value
	 */
	@SuppressWarnings("javadoc")
	public static class MergeRequestParentInfoTransport {
		/**
		 * Exactly one of a merge base and an error message is set in every object built here.
		 */
		public CommitDescriptor mergeBase;
		public MergeBaseInfo fullMergeParentInfo;
		public String cacheStorageKey;
		public String errorMessage;

		/**
		 * The error message comes before the cache key in the parameters, unlike the field order,
		 * so check the order at each call.
		 */
		public MergeRequestParentInfoTransport(CommitDescriptor mergeBase, MergeBaseInfo fullMergeParentInfo,
				String errorMessage, String cacheStorageKey) {
			super();
			this.mergeBase = mergeBase;
			this.fullMergeParentInfo = fullMergeParentInfo;
			this.errorMessage = errorMessage;
			this.cacheStorageKey = cacheStorageKey;
		}
	}

}
