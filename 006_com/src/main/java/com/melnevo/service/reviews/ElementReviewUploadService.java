/*
 * Handles an upload of a review status for one element of the current project. It checks
 * permissions, takes the element's path from the query target and the status from a JSON body, and
 * records both with the user name as commit info in the review upload index. The commit is stamped
 * with the current time on the requested branch. It then asks the scheduler to start the change
 * retriever for the project. ReviewUploadInfo is the body type, which Jackson builds through its
 * annotated constructor.
 */
package com.melnevo.service.reviews;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.reviews.ElementReviewChangeRetriever;
import com.melnevo.index.reviews.ElementReviewCommit;
import com.melnevo.index.reviews.ElementReviewUploadIndex;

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
 * Allows uploading file-based review events.
 */
@ASolmeRioService(id = "element-review-upload", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Allows uploading file-based review events.")
public class ElementReviewUploadService extends SolmeRioServiceBase {

	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The call writes a review entry, so it needs the upload permission besides read access.
		getPermissions().checkReadCurrentProject();
		getPermissions().checkExternalUpload();
        
		// The query target is used as the uniform path of the reviewed element and is stored
		// unchanged in the commit info.
		String uniformPath = query.getTarget();
		// The body is bound to ReviewUploadInfo through its @JsonCreator constructor, which reads
		// the "reviewStatus" property.
		ReviewUploadInfo uploadInfo = parseObjectFromHttpWithNullCheck(query, ReviewUploadInfo.class);
		User user = getUser();
		String branch = getBranchName(query);
		long currentTime = System.currentTimeMillis();
		// The commit is stamped with the server's clock in milliseconds at the moment of the
		// request, not with any time sent by the client.
		CommitDescriptor commit = new CommitDescriptor(branch, currentTime);
		
		// The index is opened to read the branch head and to write at the commit's timestamp, so
		// the commit info set below lands at that commit.
		ElementReviewUploadIndex uploadIndex = openProjectIndex(ElementReviewUploadIndex.class,
				HistoryAccessOption.readHeadWriteTimestamp(commit.getBranchName(), commit.getTimestamp()));
		uploadIndex.setCommitInfo(new ElementReviewCommit(commit, user.getUsername(), uniformPath, uploadInfo.getReviewStatus()));

		// The commit info is written before the retriever is scheduled.
		scheduleChangeRetriever();
		
		return createSuccessResult();
	}


	/**
	 * Schedule a run of the change retriever for this project.
	 */
	private void scheduleChangeRetriever() throws StorageException {
		// The trigger is identified by the retriever's simple class name, so the name passed here
		// must match how the scheduler registers that trigger.
		SchedulerCommunicator.scheduleExternallyStartedTrigger(getServiceInfo().getStorageLayer(),
                getServiceInfo().getProjectId(), ElementReviewChangeRetriever.class.getSimpleName());
	}

	/**
	 * The information required for new review uploads.
	 */
	@ExportToJavaScript
	public static class ReviewUploadInfo {

		/** the name of the review status property */
		private static final String REVIEW_STATUS_PROPERTY = "reviewStatus";

		/** the status */
		@JsonProperty(REVIEW_STATUS_PROPERTY)
		private final ElementReviewCommit.EReviewStatus reviewStatus;

		/** Constructor. */
		@JsonCreator
		public ReviewUploadInfo(@JsonProperty(REVIEW_STATUS_PROPERTY) ElementReviewCommit.EReviewStatus reviewStatus) {
			this.reviewStatus = reviewStatus;
		}

		/** Return the review status */
		public ElementReviewCommit.EReviewStatus getReviewStatus() {
			return reviewStatus;
		}

		@Override
		public String toString() {
			// Yields the enum constant's name and needs reviewStatus to be non-null; a body
			// without the property leaves it null.
			return reviewStatus.name();
		}
	}
}
