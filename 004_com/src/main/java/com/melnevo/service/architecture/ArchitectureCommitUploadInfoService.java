/*
 * Answers which external architecture upload applies at a given commit. The queried commit is
 * mapped onto the artificial branch used for uploads, and the newest upload commit at or before
 * its timestamp is located in the upload store. The upload info read at that commit is returned
 * together with that commit, translated back to its normal branch name. The result is null when no
 * upload commit exists up to that point.
 */
package com.melnevo.service.architecture;

import com.melnevo.index.architecture.external.ArchitectureUploadInfo;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadIndex;
import com.melnevo.index.utils.ExternalUploadUtils;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

@ASolmeRioService(id = "architecture-commit-upload-info", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Service for returning the architecture upload info for with corresponding commit.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Returns the architecture upload info for the commit in the query target.", returnValue = "An object of Java type ArchitectureCommitUploadInfo or null if no architecture commits exist yet.")
public class ArchitectureCommitUploadInfoService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		CommitDescriptor commit = parseCommit(query.getTarget());
		// Uploads are stored under an artificial branch name, so the commit is translated before
		// the store is searched.
		CommitDescriptor artificialCommit = ExternalUploadUtils.resolveNormalToArtificialBranchName(commit, getDefaultBranchName());
		IStore uploadStore = openStoreInProject("external-architecture-uploads", ExternalArchitectureUploadIndex.class);
		return serializeObjectToHttp(extractArchitectureUploadInfo(uploadStore, artificialCommit), query);
	}

	/** Retrieves the newest architecture commit information for a given commit. */
	private ArchitectureCommitUploadInfo extractArchitectureUploadInfo(IStore uploadStore, CommitDescriptor artificialCommit)
			throws StorageException {
		// Finds the newest upload commit on that branch whose timestamp is at or before the
		// requested one, so a query falling between two uploads returns the earlier upload.
		BranchCommitInfo branchCommitInfo = BranchedStoreUtils
				.getNewestCommitBeforeOrAt(
						artificialCommit.getBranchName(),
						artificialCommit.getTimestamp(),
						uploadStore);
		// With no upload commit up to this time, null is serialized as the answer.
		if (branchCommitInfo == null) {
			return null;
		}
		byte[] commitName = branchCommitInfo.getCommitName();
		// The commit name holds branch and timestamp; decoding it gives the commit actually found,
		// which may be older than the queried one.
		Pair<String, Long> branchAndTimestamp = BranchedStoreUtils.parseCommitName(commitName);
		// The index is read through a view fixed at the found commit, so it sees the upload info
		// as of that commit and not a newer one.
		IStore branchedView = new BranchCommitReadingStore(uploadStore, commitName);
		ArchitectureUploadInfo commitInfo = new ExternalArchitectureUploadIndex(branchedView).getCommitInfo();
		// The found commit is mapped back from the artificial branch, so the returned commit uses
		// normal branch naming like the query.
		CommitDescriptor commit = ExternalUploadUtils.resolveArtificialToNormalBranchName(new CommitDescriptor(
				branchAndTimestamp.getFirst(), branchAndTimestamp.getSecond()), getDefaultBranchName());
		return new ArchitectureCommitUploadInfo(commitInfo, commit);
	}

	/** Helper class to join the upload info and the commit information. */
	@ExportToJavaScript
	public static class ArchitectureCommitUploadInfo {
		/**
		 * Upload info valid at the commit stored alongside it.
		 */
		final public ArchitectureUploadInfo architectureUploadInfo;
		/**
		 * The commit at which the upload info was found, not necessarily the queried commit.
		 */
		final public CommitDescriptor commit;

		public ArchitectureCommitUploadInfo(ArchitectureUploadInfo architectureUploadInfo,
				CommitDescriptor commit) {
			this.architectureUploadInfo = architectureUploadInfo;
			this.commit = commit;
		}
	}
}
