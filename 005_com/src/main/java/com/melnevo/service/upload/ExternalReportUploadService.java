/*
 * Implements the report-parsing step that the upload base class runs between creating and
 * committing an import session. It picks a parser from the format parameter and checks it against
 * the project's analysis profile. It then feeds every uploaded report part to that one parser and
 * asks it once for the collected import infos. Indexes are read at the upload commit, with the
 * artificial upload branch mapped to the project's default branch.
 */
package com.melnevo.service.upload;

import com.melnevo.service.upload.parser.IReportParser;
import com.melnevo.index.report.parser.ReportParserException;
import com.melnevo.service.upload.parser.TestReportParserBase;

import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.PreconditionFailedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Parses reports in supported formats and uploads the data to the server.
 */
@ASolmeRioService(id = "external-report", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service for importing external analysis results.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.POST, name = ExternalReportUploadService.FORMAT_PARAMETER_NAME, required = true, description = "The format of the uploaded report. Supported formats are documented in the Melnevo User Guide."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.POST, name = ExternalReportUploadService.PATH_PREFIX_PARAMETER_NAME, required = false, description = "The path prefix for the uploaded test artifacts.") })
public class ExternalReportUploadService extends ExternalReportUploadServiceBase {

	/** Name of parameter for format name. */
	public static final String FORMAT_PARAMETER_NAME = "format";

	/** The parameter for the optional path prefix for all paths in the report. */
	public static final String PATH_PREFIX_PARAMETER_NAME = "path-prefix";

	/** Parses all uploaded reports with the parser selected by the query. */
	@Override
	protected ExternalAnalysisImportInfos parseReports(HttpQuery query, CommitDescriptor commit)
			throws ServiceException, StorageException {

		// The artificial upload branch is resolved to the default branch here so that the lookup,
		// content and type indexes are read at the upload timestamp on a branch that actually
		// holds code.
		HistoryAccessOption defaultBranchAccessOption = getAccessOptionForDefaultBranch(commit);
		PathLookupIndex lookupIndex = openProjectIndex(PathLookupIndex.class, defaultBranchAccessOption);
		// The content index is not given to the parser's init; it is only passed to getInfos after
		// all reports are parsed.
		TokenElementIndex contentIndex = openProjectIndex(TokenElementIndex.class, "content",
				defaultBranchAccessOption);
		TypeIndex typeIndex = openProjectIndex(TypeIndex.class, defaultBranchAccessOption);

		IReportParser reportParser = getReportParser(query, lookupIndex, typeIndex);
		// The check runs before any report is read, so an import the profile does not allow fails
		// without parsing anything.
		checkParserPreconditions(reportParser);

		try {
			// extractReports throws a bad-request error when no report part was sent, so the loop
			// always runs at least once.
			for (String report : extractReports(query)) {
				// All reports go into the same parser instance, so their results add up and are
				// read only once below.
				reportParser.parse(report);
			}
			return reportParser.getInfos(contentIndex);
		} catch (ReportParserException e) {
			// A parser failure ends the whole upload, not just one report; the parser's message is
			// kept in the service error.
			throw new InternalServiceException("Could not parse report: " + e.getMessage(), e);
		}
	}

	/**
	 * Checks whether the set of enabled analyses and tools (e.g. clustering) for
	 * this project allows the import of the report described by the parser.
	 */
	private void checkParserPreconditions(IReportParser reportParser) throws StorageException,
			PreconditionFailedException {
		MetaIndex projectMetaIndex = openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);
		AnalysisProfile analysisProfile = projectConfiguration.getEmbeddedProfile();

		// The project name is passed along, presumably so the parser can name the project in its
		// precondition error.
		reportParser.checkEnabledAnalysesAndTools(analysisProfile, getServiceInfo().getProjectName());
	}

	/** Returns the parser instance based on the query parameters. */
	private IReportParser getReportParser(HttpQuery query, PathLookupIndex pathLookupIndex,
			TypeIndex typeIndex) throws BadRequestException {
		// A missing format parameter is rejected here before any lookup.
		query.requireParameter(FORMAT_PARAMETER_NAME);
		String uploadFormatString = query.getStringParameter(FORMAT_PARAMETER_NAME);
		// The match ignores case; a value matching no constant yields null and is turned into a
		// bad-request error naming the given value.
		EReportFormat uploadFormat = EnumUtils.valueOfIgnoreCase(EReportFormat.class, uploadFormatString);
		if (uploadFormat == null) {
			throw new BadRequestException("Upload format is not supported: " + uploadFormatString);
		}
		IReportParser reportParser = uploadFormat.createParser();
		reportParser.init(getLogger(), pathLookupIndex, typeIndex);
		// Only test report parsers take a path prefix; for other formats the path-prefix parameter
		// is ignored, and when it is absent the parser keeps its own prefix.
		if (reportParser instanceof TestReportParserBase) {
			String pathPrefix = query.getStringParameter(PATH_PREFIX_PARAMETER_NAME);
			if (pathPrefix != null) {
				((TestReportParserBase) reportParser).setPathPrefix(pathPrefix);
			}
		}
		return reportParser;
	}
}
