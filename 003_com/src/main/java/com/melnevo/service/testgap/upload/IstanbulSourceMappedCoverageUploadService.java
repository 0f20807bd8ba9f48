/*
 * Accepts coverage reports for a given application version and maps them back to original source
 * lines through stored source maps, returning the results as external analysis import infos.
 * getArtificialCommit turns the required version parameter into a commit through the source map
 * version index. parseReports reads the mapping, path lookup and token element indexes at that
 * commit's normal branch and timestamp, then runs every uploaded report through one shared parser.
 * Failing to open a profiler-specific index is reported as a failed precondition, and an
 * unparsable report is reported as a bad request.
 */
package com.melnevo.service.testgap.upload;

import com.melnevo.index.report.parser.ReportParserException;
import com.melnevo.index.testgap.javascript.JavaScriptSourceMapVersionIndex;
import com.melnevo.index.testgap.javascript.JavaScriptSourceMappingIndex;
import com.melnevo.service.upload.ExternalReportUploadServiceBase;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.PreconditionFailedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;

/**
 * Service for uploading coverage recorded by the CQSE JavaScript profiler.
 * The service does resolution of line numbers based on uploaded source maps.
 */
@ASolmeRioService(id = IstanbulSourceMappedCoverageUploadService.SERVICE_NAME, scopes = {
		ESolmeRioServiceScope.PROJECT
})
@ASolmeRioServiceDoc(description = "Service for uploading coverage information from the Istanbul-based TGA profiler. "
		+ "The service also does resolution of line numbers based on uploaded source maps.")
@ASolmeRioServiceParameterDoc(name = IstanbulSourceMappedCoverageUploadService.VERSION_PARAMETER_NAME, methods = {
		EHttpMethod.POST,
		EHttpMethod.DELETE
}, required = true, description = "Contains the application version to which the uploaded coverage belongs. Used for the source map lookup.")
public class IstanbulSourceMappedCoverageUploadService extends ExternalReportUploadServiceBase {

	/** This query parameter holds the version which is used for the artificial commit generation. */
	public static final String VERSION_PARAMETER_NAME = "version";
	/** Name of this service, used as its id. */
	public static final String SERVICE_NAME = "istanbul-tga-coverage-upload";

	@Override
	protected ExternalAnalysisImportInfos parseReports(HttpQuery query, CommitDescriptor commit)
			throws ServiceException, StorageException {
		// Indexes are read on the normal branch, so the artificial branch name built by
		// getArtificialCommit through resolveNormalToArtificialBranchName is turned back here.
		CommitDescriptor resolvedCommit = resolveArtificialToNormalBranchName(commit);
		HistoryAccessOption accessOption = HistoryAccessOption.readTimestamp(resolvedCommit.getBranchName(),
				resolvedCommit.getTimestamp());

		// Only the mapping index goes through the profiler-specific helper, so its absence
		// surfaces as a configuration precondition; the two indexes below throw a plain
		// StorageException if they fail to open.
		JavaScriptSourceMappingIndex mappingIndex = openJsProfilerSpecificIndex(JavaScriptSourceMappingIndex.class,
				accessOption);
		PathLookupIndex pathLookupIndex = openProjectIndex(PathLookupIndex.class, accessOption);
		TokenElementIndex tokenElementIndex = openProjectIndex(TokenElementIndex.class, "content", accessOption);
		// The parser gets the timestamp of the incoming commit and the raw version string;
		// getArtificialCommit is the place where the version parameter is required.
		IstanbulSourceMappedCoverageParser parser = new IstanbulSourceMappedCoverageParser(getLogger(), mappingIndex,
				tokenElementIndex, pathLookupIndex, query.getStringParameter(VERSION_PARAMETER_NAME), commit.getTimestamp());

		List<ExternalAnalysisImportInfo<?>> infos = new ArrayList<>();
		// All reports share one parser and their results are concatenated in upload order; the
		// first report that fails to parse aborts the whole upload, so no partial result is
		// returned.
		for (LazyMultiPartContent report : extractReports(query)) {
			try {
				infos.addAll(parser.parseReportAndMapToOriginalSourceLines(report.asString()));
			} catch (ReportParserException e) {
				throw new BadRequestException("Unable to parse the uploaded report", e);
			}
		}

		return new ExternalAnalysisImportInfos(infos);
	}

	/** Tries opening the given index. If loading of the index fails, we interpret it as the profiler not being set up.*/
	private <T extends IProjectIndex> T openJsProfilerSpecificIndex(Class<T> klass, HistoryAccessOption accessOption)
			throws PreconditionFailedException {
		// A StorageException is converted to a PreconditionFailedException that names the project,
		// with the original exception kept as its cause.
		try {
			return openProjectIndex(klass, accessOption);
		} catch (StorageException e) {
			throw new PreconditionFailedException(
					"Upload failed. Probably the CQSE JavaScript Profiler is not enabled as a Test Coverage tool " +
							"in the analysis configuration for project " + getServiceInfo().getProjectName() + ".", e);
		}
	}

	@Override
	protected CommitDescriptor getArtificialCommit(HttpQuery query) throws ServiceException, StorageException {
		// A null access option is passed because no commit is known yet at this point. The index
		// is opened before the parameter check, so a project without this index gets the
		// precondition error even when the version is missing.
		JavaScriptSourceMapVersionIndex versionIndex = openJsProfilerSpecificIndex(
				JavaScriptSourceMapVersionIndex.class, null);
		query.requireParameter(VERSION_PARAMETER_NAME);
		String version = query.getStringParameter(VERSION_PARAMETER_NAME);
		// A null result means the version was never recorded with source maps, and the request is
		// rejected rather than mapped to some commit.
		CommitDescriptor versionCommitDescriptor = versionIndex.getValue(version);
		if (versionCommitDescriptor == null) {
			throw new BadRequestException("The given progam version is not known to Melnevo: " + version);
		}
		return resolveNormalToArtificialBranchName(versionCommitDescriptor);
	}
}
