/*
 * Receives a review status for one element from an external upload and records it as a review
 * commit. process checks permissions, parses the body and stamps a commit on the requested branch
 * with the current time. It then writes the commit info into the upload index on the matching
 * artificial branch. Finally it triggers ElementReviewChangeRetriever through the scheduler so the
 * stored event gets applied.
 */
package com.melnevo.service.reviews;

import com.melnevo.index.reviews.ElementReviewChangeRetriever;
import com.melnevo.index.reviews.ElementReviewCommit;
import com.melnevo.index.reviews.ElementReviewUploadIndex;
import com.melnevo.index.utils.ExternalUploadUtils;

import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Service to receive uploads for external element-based review events.
 */
@ASolmeRioService(id = "element-review-upload", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Allows uploading file-based review events.")
public class ElementReviewUploadService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Both checks run before anything is parsed or written; a failed check ends the request.
		getPermissions().checkReadCurrentProject();
		getPermissions().checkExternalUpload();

		// The query target is the uniform path of the element being reviewed.
		String uniformPath = query.getTarget();
		ReviewUploadInfo uploadInfo = parseObjectFromHttpWithNullCheck(query, ReviewUploadInfo.class);

		User user = getUser();
		String branch = getBranchName(query);
		// The server clock, not a client value, fixes the commit time.
		long time = System.currentTimeMillis();
		CommitDescriptor commit = new CommitDescriptor(branch, time);
		// The write goes to an artificial branch derived from the real one and the default branch
		// name.
		CommitDescriptor artificialCommit = ExternalUploadUtils.resolveNormalToArtificialBranchName(commit,
				getDefaultBranchName());

		// Read the artificial branch at head and write at the artificial commit's timestamp.
		ElementReviewUploadIndex uploadIndex = openProjectIndex(ElementReviewUploadIndex.class,
				HistoryAccessOption.readHeadWriteTimestamp(artificialCommit.getBranchName(),
						artificialCommit.getTimestamp()));
		// The stored commit keeps the original branch and timestamp, while the index location uses
		// the artificial one.
		uploadIndex.setCommitInfo(
				new ElementReviewCommit(commit, user.getUsername(), uniformPath, uploadInfo.getReviewStatus()));

		scheduleChangeRetriever();

		return createSuccessResult();
	}

	/** Conveniently schedule the ElementReviewChangeRetriever to apply the just made change. */
	private void scheduleChangeRetriever() {
		// The trigger is addressed by the retriever's simple class name within the current
		// project.
		SchedulerCommunicator.scheduleExternallyStartedTrigger(getServiceInfo().getMessageBroker(),
				getServiceInfo().getProjectName(), ElementReviewChangeRetriever.class.getSimpleName());
	}

	/**
	 * Uploaded review information, carrying the review status.
	 */
	@ExportToJavaScript
	public static class ReviewUploadInfo {

		private final ElementReviewCommit.EReviewStatus reviewStatus;

		/** Constructor. */
		public ReviewUploadInfo(ElementReviewCommit.EReviewStatus reviewStatus) {
			this.reviewStatus = reviewStatus;
		}

		/** Returns the review status. */
		public ElementReviewCommit.EReviewStatus getReviewStatus() {
			return reviewStatus;
		}

		@Override
		public String toString() {
			// Yields the enum constant name of the status.
			return reviewStatus.name();
		}
	}

}
