package com.melnevo.service.findings;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.shared.EMimeType;
import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

/** The formats in which a list of findings can be downloaded. */
public enum EFindingsExportFormat {

	/** Comma separated values, one finding per line. */
	CSV {
		/** {@inheritDoc} */
		@Override
		public HttpResult createFindingsExportDownload(List<TrackedFinding> findings, String baseUrl,
				String projectId) {
			StringWriter stringWriter = new StringWriter();
			try (CsvListWriter writer = new CsvListWriter(stringWriter, CsvPreference.STANDARD_PREFERENCE)) {
				writer.write(Arrays.asList("Id", "Category", "Group", "Message", "Location", "Assessment", "Link"));
				for (TrackedFinding finding : findings) {
					writer.write(Arrays.asList(finding.getId(), finding.getCategoryName(), finding.getGroupName(),
							finding.getMessage(), finding.getLocationString(), String.valueOf(finding.getAssessment()),
							createLink(finding, baseUrl, projectId)));
				}
			} catch (IOException e) {
				// writing to a StringWriter does not fail
				throw new UncheckedIOException(e);
			}
			return new HttpResult(EMimeType.CSV, stringWriter.toString(),
					HttpResult.getFileDownloadHeader(projectId + "-findings", "csv"));
		}
	};

	/**
	 * Creates the download of the given findings of the given project.
	 * 
	 * @param baseUrl
	 *            the base URL of the instance, used for links to the findings (may be <code>null</code>, then no
	 *            links are written).
	 */
	public abstract HttpResult createFindingsExportDownload(List<TrackedFinding> findings, String baseUrl,
			String projectId);

	/** Creates the link to the details of the given finding, or an empty string if no base URL is known. */
	private static String createLink(TrackedFinding finding, String baseUrl, String projectId) {
		if (baseUrl == null) {
			return "";
		}
		return baseUrl + "findings.html#details/" + projectId + "/?id=" + finding.getId();
	}
}
