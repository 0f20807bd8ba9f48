package com.melnevo.service.upload;

import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.report.ReportParserFactory;
import com.melnevo.index.report.parser.IPathPrefixedReportParser;
import com.melnevo.index.report.parser.IReportParser;

import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.PreconditionFailedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoReport;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Service for importing external analysis results in the form of a report from static analysis. The reports are
 * uploaded as parts of a multipart POST message.
 */
@ASolmeRioService(id = "external-report", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Service for importing external analysis results.")
@ASolmeRioServiceParameterDocs({
		// The format is required for POST. Both parseUploadFormat and getReportParser enforce it
		// with requireParameter.
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.POST }, name = ExternalReportUploadService.FORMAT_PARAMETER_NAME, required = true, description = "The format of the uploaded report. Supported formats are documented in the Melnevo User Guide."),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.POST }, name = ExternalReportUploadService.PATH_PREFIX_PARAMETER_NAME, required = false, description = "The path prefix for the uploaded test artifacts.") })
public class ExternalReportUploadService extends ExternalReportUploadServiceBase {

	/** The parameter name for the upload format. */
	public static final String FORMAT_PARAMETER_NAME = "format";

	/** Name of the path prefix parameter for test artifacts */
	public static final String PATH_PREFIX_PARAMETER_NAME = "path-prefix";

	/** {@inheritDoc} */
	@Override
	protected ExternalAnalysisImportInfos parseReports(HttpQuery query, CommitDescriptor commit) throws ServiceException,
			StorageException {
		// The parser's indexes are read through this default-branch access option, which is
		// derived from the upload commit.
		HistoryAccessOption defaultBranchAccessOption = getAccessOptionForDefaultBranch(commit);
		// The format is parsed once here and again on the next line. Only parseUploadFormat
		// rejects formats that are not allowed for upload, before a parser and its indexes are set
		// up.
		EReportFormat uploadFormat = parseUploadFormat(query);
		IReportParser reportParser = getReportParser(query, defaultBranchAccessOption);

		// Fails with a precondition error before any report content is read, if the analyses or
		// tools this parser needs are not enabled in the project's profile.
		checkParserPreconditions(reportParser);

		// The path prefix is optional and may be null here; it is passed through unchanged.
		ExternalAnalysisImportInfoReport.Builder builder = new ExternalAnalysisImportInfoReport.Builder(
				query.getStringParameter(PATH_PREFIX_PARAMETER_NAME), uploadFormat.name());
		// All report parts of the multipart request go into one builder, so a single import info
		// covers every uploaded file.
		for (LazyMultiPartContent report : extractReports(query)) {
			builder.addReport(report);
		}
		return new ExternalAnalysisImportInfos(new ExternalAnalysisImportInfo[] { builder.build() });
	}

	/** Parses the upload format from the query. */
	private static EReportFormat parseUploadFormat(HttpQuery query) throws BadRequestException {
		query.requireParameter(FORMAT_PARAMETER_NAME);
		String uploadFormatString = query.getStringParameter(FORMAT_PARAMETER_NAME);

		// Matching is case-insensitive. Null means the string names no known format.
		EReportFormat uploadFormat = EnumUtils.valueOfIgnoreCase(EReportFormat.class, uploadFormatString);
		if (uploadFormat == null) {
			throw new BadRequestException("Upload format is not supported: " + uploadFormatString);
		}
		if (!uploadFormat.isAllowedForUpload()) {
			throw new BadRequestException("Upload format is not supported for upload: " + uploadFormat);
		}
		return uploadFormat;
	}

	@Override
	protected String getDefaultMessage(HttpQuery query) throws BadRequestException {
		// This also rejects a missing or unknown format with a bad request, because it relies on
		// the same parsing.
		return "Upload of " + parseUploadFormat(query).getReadableName() + " report";
	}

	/**
	 * Check whether all preconditions are met which may also be a valid input error. In that case a precondition failed
	 * exception is thrown, which should be informative for the user.
	 */
	private void checkParserPreconditions(IReportParser reportParser) throws StorageException,
			PreconditionFailedException {
		// Reads the project configuration to get the embedded analysis profile that the parser
		// checks against.
		MetaIndex projectMetaIndex = openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);
		AnalysisProfile analysisProfile = projectConfiguration.getEmbeddedProfile();

		reportParser.checkEnabledAnalysesAndTools(analysisProfile, getServiceInfo().getProjectId());
	}

	/**
	 * Creates the report parser. Also inits it.
	 * 
	 * @param query
	 *            The http query
	 * @param historyAccessOption
	 *            The Time / branch information
	 * @return The parser.
	 * @throws BadRequestException
	 *             If there is an error in the user request.
	 * @throws StorageException
	 *             If there is an error opening internal index.
	 */
	private IReportParser getReportParser(HttpQuery query, HistoryAccessOption historyAccessOption)
			throws BadRequestException, StorageException {
		query.requireParameter(FORMAT_PARAMETER_NAME);
		String uploadFormatString = query.getStringParameter(FORMAT_PARAMETER_NAME);

		EReportFormat uploadFormat = EnumUtils.valueOfIgnoreCase(EReportFormat.class, uploadFormatString);
		if (uploadFormat == null) {
			throw new BadRequestException("Upload format is not supported: " + uploadFormatString);
		}

		IReportParser reportParser = ReportParserFactory.createParser(uploadFormat);

		// The token element index is opened under the "content" name.
		TokenElementIndex tokenElementIndex = openProjectIndex(TokenElementIndex.class, "content",
				historyAccessOption);
		BinaryElementIndex binaryElementIndex = openProjectIndex(BinaryElementIndex.class, historyAccessOption);
		PathLookupIndex pathLookupIndex = openProjectIndex(PathLookupIndex.class, historyAccessOption);
		TypeIndex typeIndex = openProjectIndex(TypeIndex.class, historyAccessOption);
		// Group descriptions come from a global index rather than a project index, so they are
		// shared across projects.
		ExternalFindingsGroupDescriptionIndex externalFindingsGroupDescriptionIndex = getGlobalStorageSystem().openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class, null);
		reportParser.init(getLogger(), tokenElementIndex, binaryElementIndex, pathLookupIndex, typeIndex, externalFindingsGroupDescriptionIndex);

		// Only parsers that support a prefix receive it; any other parser ignores the parameter.
		if (reportParser instanceof IPathPrefixedReportParser) {
			String pathPrefix = query.getStringParameter(PATH_PREFIX_PARAMETER_NAME);
			// When no prefix is given, setPathPrefix is not called and the parser keeps its own
			// initial prefix.
			if (pathPrefix != null) {
				((IPathPrefixedReportParser) reportParser).setPathPrefix(Optional.of(pathPrefix));
			}
		}

		return reportParser;
	}

}
