/*
 * Exports assessed test gap data as a CSV download with one row per method. The base class's
 * process first checks every cross-annotation project, then calls processCrossAnnotationQuery.
 * That method parses a TGA request from the query, fetches and assesses the data, and streams rows
 * through CsvServiceUtils. Rows are sorted by uniform path, then method name, and each row carries
 * a link built from the base URL, the optional URL prefix, the project, the file path, the commit
 * and the method offset.
 */
package com.melnevo.service.testgap;

import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.query.ITgaRequest;
import com.melnevo.index.utils.CsvServiceUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.supercsv.io.CsvListWriter;

/**
 * Downloads test gaps as a CSV file.
 */
@ASolmeRioService(id = "tga-csv", type = ESolmeRioServiceType.WEB_UI, scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Service that returns Test Gap information in a CSV file.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "CSV file|Error string", description = "Returns a CSV file with Test Gap information for the path given after the slash or the given issue ID. Returns a serialized error string if one of the referenced cross-annotation projects is not accessible for the requester")
@ASolmeRioServiceParameterDocs({
		// These annotations only document the query parameters; the values are read by
		// ITgaRequest.createFromHttpQuery and by CoverageSourceOptions.createFromHttpQuery in the
		// base class.
		@ASolmeRioServiceParameterDoc(name = "end", description = "The end timestamp (inclusive).", required = true),
		@ASolmeRioServiceParameterDoc(name = "baseline", description = "The baseline timestamp (inclusive).", required = true),
		@ASolmeRioServiceParameterDoc(name = "executionOnly", description = "If this parameter is given, the service disregards code"
				+ " changes and only assesses execution of methods."),

		@ASolmeRioServiceParameterDoc(name = "partitions", description = "This parameter may be given multiple times. Specifies the"
				+ " test coverage partitions to consider."),
		@ASolmeRioServiceParameterDoc(name = "allPartitions", description = "If this is true, all available test coverage partitions are considered."),
		@ASolmeRioServiceParameterDoc(name = "project", description = "This parameter may be given multiple times. Specifies further"
				+ " Melnevo projects from which to consider test coverage."),
		@ASolmeRioServiceParameterDoc(name = "issueId", description = "If this parameter is given and is a valid issue ID,"
				+ " information about all methods changed in the context of this issue ID will be returned."
				+ " In this case, the baseline parameter is ignored (the baseline is determined automatically for the issue instead)."
				+ " If the special value [no-issue"
				+ "] is given, instead all methods that were changed in commits without an issue link between the baseline and end date are returned.") })
public class TgaCsvDownloadService extends CrossAnnotationServiceBase {

	/**
	 * Is returned as the base URL in case it was not configured.
	 */
	private static final String UNCONFIGURED_BASE_URL = "<unconfigured baseUrl>/";

	// Column titles. The header written in writeTestGapCsv and each row written there must use the
	// same column order.
	private static final String CSV_HEADER_TEST_STATE = "Test State";
	private static final String CSV_HEADER_EXECUTION_STATE = "Execution State";
	private static final String CSV_HEADER_METHOD_NAME = "Method Name";
	private static final String CSV_HEADER_METHOD_REGION = "Method Region";
	private static final String CSV_HEADER_UNIFORM_PATH = "Uniform Path";
	private static final String CSV_HEADER_FILE_NAME = "File Name";
	private static final String CSV_HEADER_LINK = "Link";

	// Reached only after the base class has confirmed read access to every cross-annotation
	// project; otherwise a 403 with the list of missing projects is returned.
	@Override
	public HttpResult processCrossAnnotationQuery(HttpQuery query)
			throws ServiceException, StorageException {
		// The request is parsed again from the raw query, independently of the
		// CoverageSourceOptions that the base class used for its check.
		ITgaRequest request = ITgaRequest.createFromHttpQuery(query, getServiceInfo());
		// Passes the request's own cross-annotation projects together with the service info.
		TgaServiceUtils.checkProjectPermissions(getServiceInfo(), request.getCrossAnnotationProjects());

		// Fetch test gaps
		AssessedTgaData assessedTestGapData = request.fetchAndAssessData();

		// The download is named "testgaps" by default and "execution" when only execution is
		// assessed, so the two exports can be told apart.
		String filename = "testgaps";
		if (request.isExecutionOnly()) {
			filename = "execution";
		}

		// The writer callback captures the assessed data, so the CSV is produced from the data
		// fetched above without a second fetch.
		return CsvServiceUtils.createCsvHttpResult(filename, csvListWriter -> writeTestGapCsv(csvListWriter,
				assessedTestGapData, request.isExecutionOnly(), request.getIndexAccessCommit()));
	}

	/**
	 * Writes the CSV export of the given assessed TGA data.
	 *
	 * @param endCommit Commit to use when creating links to a code browser view of a file.
	 */
	private void writeTestGapCsv(
			CsvListWriter csvListWriter, AssessedTgaData assessedTestGapData, boolean isExecutionOnly,
			CommitDescriptor endCommit)
			throws IOException, StorageException {
		// In execution-only mode the fourth column is titled Execution State, although it is still
		// filled from the test gap state's short description.
		String forthColumnName = CSV_HEADER_TEST_STATE;
		if (isExecutionOnly) {
			forthColumnName = CSV_HEADER_EXECUTION_STATE;
		}
		csvListWriter.writeHeader(
				CSV_HEADER_UNIFORM_PATH,
				CSV_HEADER_METHOD_NAME,
				CSV_HEADER_METHOD_REGION,
				forthColumnName,
				CSV_HEADER_FILE_NAME,
				CSV_HEADER_LINK);

		// Sorting by uniform path and then by method name keeps the row order stable. Methods in
		// the same file appear together, ordered by name.
		List<AssessedTgaData.AssessedMethodData> sortedMethods = CollectionUtils
				.sort(assessedTestGapData.getMethods(),
						AssessedTgaData.AssessedMethodData.UNIFORM_PATH_COMPARATOR
								.thenComparing(AssessedTgaData.AssessedMethodData.METHOD_NAME_COMPARATOR));

		// Falls back to a placeholder ending in "/" when no base URL is set, so the non-empty
		// assertion in createLinkToFile passes and links stay structurally complete.
		String baseUrl = BaseUrlOption.getBaseUrl(getGlobalStorageSystem());
		if (StringUtils.isEmpty(baseUrl)) {
			baseUrl = UNCONFIGURED_BASE_URL;
		}

		for (AssessedTgaData.AssessedMethodData method : sortedMethods) {
			ETestGapState nodeState = method.getTestGapState();
			String methodName = method.getMethodName();
			// The last element of the uniform path fills the File Name column, while the full path
			// fills Uniform Path.
			String shortName = UniformPathUtils.getElementName(method.getLocation().getUniformPath());

			// The region start becomes the link's offset, so the link points to where the method
			// begins.
			String linkToFile = createLinkToFile(baseUrl, method.getLocation().getUniformPath(),
					method.getLocation().getRegion().getStart(),
					endCommit);

			// Argument order must match the header: path, method name, region text, state
			// description, file name, link.
			csvListWriter.write(
					method.getLocation().getUniformPath(),
					methodName,
					method.getLocation().getRegion().toString(),
					nodeState.getShortDescription(),
					shortName,
					linkToFile);
		}
	}

	/**
	 * Creates a link to the metrics view that scrolls to the target offset in the given file
	 *
	 * @param baseUrl       base URL of Melnevo
	 * @param uniformPath   of the file
	 * @param offset        of the method in the file
	 * @param commitDescriptor that should be added to the link
	 */
	private String createLinkToFile(String baseUrl, String uniformPath, int offset, CommitDescriptor commitDescriptor)
			throws UnsupportedEncodingException {
		CCSMAssert.isNotEmpty(baseUrl, "'baseUrl' must not be empty");
		StringBuilder link = new StringBuilder();
		link.append(baseUrl);

		// The prefix is inserted only when it is non-empty and is followed by "/", so an unset
		// prefix adds no extra slash.
		String urlPrefix = getServiceInfo().getServerConfiguration().getUrlPrefix();
		if (!StringUtils.isEmpty(urlPrefix)) {
			link.append(urlPrefix).append("/");
		}

		// Builds metrics.html#/<project>/<encoded path>?t=<commit>&offset=<offset>. The path is
		// form-encoded in UTF-8, so src/A.java becomes src%2FA.java and fits in one fragment
		// segment.
		link.append("metrics.html#/")
				.append(getServiceInfo().getProjectId())
				.append("/")
				.append(URLEncoder.encode(uniformPath, FileSystemUtils.UTF8_ENCODING))
				.append("?")
				.append("t")
				.append("=")
				.append(commitDescriptor.toEncodedQueryParam())
				.append("&offset=")
				.append(offset);

		// For a region starting at 120, the link ends with &offset=120.
		return link.toString();
	}
}
