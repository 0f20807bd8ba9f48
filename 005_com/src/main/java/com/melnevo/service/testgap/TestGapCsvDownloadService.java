package com.melnevo.service.testgap;

import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.TestGapInfo;
import com.melnevo.index.utils.CsvServiceUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;
import org.supercsv.io.CsvListWriter;

/**
 * Returns test gap data as CSV file.
 */
@ASolmeRioService(id = "tga-csv", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service that returns Test Gap or Method Execution information in a CSV file. If the test"
		+ " info index is not present an error string is returned. For each method under the given"
		+ " uniform path it is given in the CSV whether it was tested after its last change within the"
		+ " reference time frame. If the execution only mode is activated information whether a method got"
		+ " tested within the specified time range at all is given.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "String", description = "Returns a CSV file with Test Gap or Method Execution information.")
public class TestGapCsvDownloadService extends TestGapServiceBase {

	/** The name of this service. */
	public static final String SERVICE_NAME = "tga-csv";
	/** The placeholder used for unconfigured base URLs. */
	private static final String UNCONFIGURED_BASE_URL = "<unconfigured baseUrl>/";
	/** The name of the Test State header in the generated CSV file. */
	private static final String CSV_HEADER_TEST_STATE = "Test State";
	/** The name of the Execution State header in the generated CSV file. */
	private static final String CSV_HEADER_EXECUTION_STATE = "Execution State";
	/** The name of the Method Name header in the generated CSV file. */
	private static final String CSV_HEADER_METHOD_NAME = "Method Name";
	/** The name of the Method Region header in the generated CSV file. */
	private static final String CSV_HEADER_METHOD_REGION = "Method Region";
	/** The name of the Uniform Path header in the generated CSV file. */
	private static final String CSV_HEADER_UNIFORM_PATH = "Uniform Path";
	/** The name of the File Name header in the generated CSV file. */
	private static final String CSV_HEADER_FILE_NAME = "File Name";
	/** The name of the Link header in the generated CSV file. */
	private static final String CSV_HEADER_LINK = "Link";

	/** The test gap infos of the methods to write. */
	private List<TestGapInfo> testGapInfos;

	/** The provided options for this service. */
	private TestGapServiceOptions options;

	/**
	 * Stores the options and infos in fields before building the result, because writeTestGapCsv
	 * reads them from there when the CSV callback runs. Each query overwrites both fields.
	 */
	@Override
	public HttpResult processTestGapQuery(HttpQuery query) throws ServiceException, StorageException {

		options = new TestGapServiceOptions(this, query);
		testGapInfos = createTestGapInfosHandlingIssueId(options.partitions, options.pathPrefix,
				options.baselineCommit.getTimestamp(), options.readAccessAtEndCommit());

		// The download file name depends on the mode: "testgaps" normally, "execution" in
		// execution-only mode.
		String filename = "testgaps";
		if (options.executionOnly) {
			filename = "execution";
		}

		// The cast assumes createCsvHttpResult hands over a CsvListWriter; any other writer type
		// fails with a ClassCastException.
		return CsvServiceUtils.createCsvHttpResult(filename,
				csvWriter -> writeTestGapCsv((CsvListWriter) csvWriter));
	}

	private void writeTestGapCsv(CsvListWriter csvListWriter) throws IOException, StorageException {
		// Only the fourth header changes with the mode. The header order must match the cell order
		// of the rows written below.
		String forthColumnName = CSV_HEADER_TEST_STATE;
		if (options.executionOnly) {
			forthColumnName = CSV_HEADER_EXECUTION_STATE;
		}
		csvListWriter.writeHeader(
				new String[] { CSV_HEADER_UNIFORM_PATH, CSV_HEADER_METHOD_NAME, CSV_HEADER_METHOD_REGION,
						forthColumnName, CSV_HEADER_FILE_NAME, CSV_HEADER_LINK });
		// Sorts the field's list in place by uniform path, then by method name, so all methods of
		// one file end up on adjacent rows.
		testGapInfos.sort(Comparator.comparing(AssociatedMethodInfo::getUniformPath)
				.thenComparing(Comparator.comparing(info -> info.getMethodInfo().getMethodName())));
		// An empty base URL is replaced by the placeholder so that createLinkToFile's non-empty
		// assertion holds. Links are then still written, but they start with the placeholder text.
		String baseUrl = BaseUrlOption.getBaseUrl(getGlobalStorageSystem());
		if (StringUtils.isEmpty(baseUrl)) {
			baseUrl = UNCONFIGURED_BASE_URL;
		}
		for (TestGapInfo entry : testGapInfos) {
			ETestGapState nodeState = getNodeState(entry, options.baselineCommit.getTimestamp(), options.executionOnly,
					options.crossAnnotationIndexes);
			String methodName = entry.getMethodInfo().getMethodName();

			String shortName = UniformPathUtils.getElementName(entry.getUniformPath());
			// Builds "branch:timestamp", for example "main:1700000000000", and passes it as the
			// link's t parameter.
			String commitDescriptor = options.baselineCommit.getBranchName() + ":"
					+ getLastCommit(entry, options.baselineCommit.getTimestamp());
			// The link points at the start offset of the method's region.
			String linkToFile = createLinkToFile(baseUrl, entry.getUniformPath(),
					entry.getAssociatedRegion().getStart(), commitDescriptor);
			csvListWriter.write(new String[] { entry.getUniformPath(), methodName,
					entry.getAssociatedRegion().toString(), nodeState.getShortDescription(),
					shortName, linkToFile });

		}
	}

	/** Returns the last commit. */
	private long getLastCommit(TestGapInfo testGapInfo, long startTime) {
		// With an issue id, this uses the last commit to that issue; otherwise it uses the
		// method's last change.
		if (issueId != null) {
			return methodIssueCollection.getLastCommitToIssue(testGapInfo, issueId,
					startTime);
		}
		return testGapInfo.getLastChange(null);
	}

	/** Creates a link to a uniform path */
	private String createLinkToFile(String baseUrl, String uniformPath, int offset, String commitDescriptor)
			throws UnsupportedEncodingException {
		// Precondition: processTestGapQuery substitutes the placeholder, so baseUrl is never empty
		// here.
		CCSMAssert.isNotEmpty(baseUrl, "'baseUrl' must not be empty");

		StringBuilder link = new StringBuilder();
		link.append(baseUrl);
		// A configured prefix goes between the base URL and "code.html". The base URL must
		// therefore end with "/", as the placeholder does.
		String urlPrefix = getServiceInfo().getServerConfiguration().getUrlPrefix();
		if (!StringUtils.isEmpty(urlPrefix)) {
			link.append(urlPrefix).append("/");
		}
		// URLEncoder also encodes "/" and ":", so a path like "src/A.java" becomes "src%2FA.java"
		// and "main:17" becomes "main%3A17".
		link.append("code.html#/").append(getServiceInfo().getProjectName()).append("/")
				.append(URLEncoder.encode(uniformPath, "UTF-8"))
				.append("?").append("t").append("=")
				.append(URLEncoder.encode(commitDescriptor, "UTF-8"))
				.append("&offset=").append(offset);
		return link.toString();
	}
}
