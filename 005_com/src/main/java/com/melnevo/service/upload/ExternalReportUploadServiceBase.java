package com.melnevo.service.upload;

import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.utils.ExternalUploadUtils;
import com.melnevo.service.external.input.SessionBasedExternalAnalysisServiceBase;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;

/**
 * Parses reports in supported formats and uploads the data to the server. The
 * reports can for example be results of an external build/analysis run.
 */
@ASolmeRioServiceMethodDocs({ @ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "The string 'success' or a redirect if uploading worked.", description = "Uploads an external analysis report to Melnevo."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.DELETE, returnValue = "The string 'success'.", description = "Deletes the uploaded results of the given partition, else of the given commit.") })
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.POST, name = ExternalReportUploadServiceBase.REPORT_PARAMETER_NAME, required = true, description = "The path of the file to be uploaded."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.POST, name = "message", required = true, description = "A message that describes the external analysis, similar to a commit message."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.POST, name = "partition", required = true, description = "The name of the logical partition to store the results into. All existing data in this partition will be invalidated. A partition typically corresponds to one analysis run, i.e. if there are two independent builds/runs, they must use different partitions."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.POST, name = "t", required = false, description = "The timestamp for which the session should be created. This timestamp should be the timestamp from the repository for which the code was obtained. To map commits to timestamp, a client must query other services. If no value is provided the current timestamp is used."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.POST, name = "adjusttimestamp", required = false, description = "If given and true, the timestamp will be increased to the next free timestamp in case there is already a commit at the given timestamp."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.POST, name = "movetolastcommit", required = false, description = "If given and true, the upload timestamp will be adjusted to the lastest commit before the timestamp passed to the query (recommended for better merge commit handling)."), })
@ASolmeRioServiceParameterDoc(methods = EHttpMethod.POST, name = ExternalReportUploadServiceBase.REDIRECT_PARAMETER_NAME, required = false, description = "If given and the sender accepts HTML, a redirect response will be sent instead of the string 'success'")
public abstract class ExternalReportUploadServiceBase extends SessionBasedExternalAnalysisServiceBase {

	/** Name of the parameter to get the filename of the coverage. */
	public static final String REPORT_PARAMETER_NAME = "report";

	/** Name of parameter for the redirection location after upload. */
	public static final String REDIRECT_PARAMETER_NAME = "redirect";

	// The permission and HTTP method checks run before a session is opened. The session is
	// committed only after parsing and inserting succeed; an exception from parseReports skips
	// commitSession.
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkExternalUpload();
		query.checkMethod(EHttpMethod.POST, EHttpMethod.DELETE);
		if (query.getMethod() == EHttpMethod.DELETE) {
			scheduleDeletion(query);
			return SUCCESS;
		}

		ExternalAnalysisImportSessionIndex sessionIndex = openProjectIndex(
				ExternalAnalysisImportSessionIndex.class, null);
		ExternalAnalysisSessionInfo session = createSession(query, sessionIndex);
		// Reports are parsed against the session's artificial commit, so their data belongs to the
		// commit that this session creates.
		insertImportInfos(sessionIndex, session, parseReports(query, session.getCommit()));
		commitSession(sessionIndex, session);

		// The redirect only happens when the parameter is given. Per the parameter doc, a redirect
		// is sent only to senders that accept HTML; otherwise the result is the success string.
		String url = query.getStringParameter(REDIRECT_PARAMETER_NAME);
		if (url != null) {
			return redirectIfInteractive(query, url);
		}
		return SUCCESS;
	}

	/**
	 * Resolves the artificial branch name used for uploads to the default branch (see {@link ExternalUploadUtils}) in
	 * the given commit to the project's default branch name. Commits on other branches are returned as given.
	 */
	protected CommitDescriptor resolveArtificialToNormalBranchName(CommitDescriptor commit) throws StorageException {
		return ExternalUploadUtils.resolveArtificialToNormalBranchName(commit, getDefaultBranchName());
	}

	/**
	 * Resolves the project's default branch name in the given commit to the artificial branch name used for uploads to
	 * the default branch (see {@link ExternalUploadUtils}). Commits on other branches keep their branch.
	 */
	protected CommitDescriptor resolveNormalToArtificialBranchName(CommitDescriptor commit) throws StorageException {
		return ExternalUploadUtils.resolveNormalToArtificialBranchName(commit, getDefaultBranchName());
	}

	/**
	 * Returns the access option that reads the indexes at the given (upload) commit, with the artificial upload branch
	 * resolved to the project's default branch.
	 */
	protected HistoryAccessOption getAccessOptionForDefaultBranch(CommitDescriptor commit) throws StorageException {
		CommitDescriptor resolvedCommit = resolveArtificialToNormalBranchName(commit);
		return HistoryAccessOption.readTimestamp(resolvedCommit.getBranchName(), resolvedCommit.getTimestamp());
	}

	/** Parses the report from the body and returns the result. */
	protected abstract ExternalAnalysisImportInfos parseReports(HttpQuery query,
			CommitDescriptor commit) throws ServiceException, StorageException;

	/** Extracts the data of the uploaded reports from the body. */
	public static List<LazyMultiPartContent> extractReports(HttpQuery query) throws BadRequestException,
			InternalServiceException {
		// Several parts may be uploaded under the "report" name. An empty list is a bad request
		// for every format, even though the message speaks of coverage reports.
		List<LazyMultiPartContent> reports = HttpRequestUtils.getMultipartDataForParameterName(REPORT_PARAMETER_NAME,
				query);
		if (reports.isEmpty()) {
			throw new BadRequestException(
					"You did not provide any coverage reports via the report multi-part form data parameter");
		}
		return reports;
	}

}
