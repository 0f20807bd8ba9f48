/*
 * Reads a comma-separated issue export into MelnevoIssue objects and hands them over as one issues
 * import entry under CODE_PATH_KEY. parseReport checks that the header begins with the ten fixed
 * columns, then converts each row. Columns after the fixed ones travel as extra name and value
 * lists, except a column named parent, which becomes the issue's parent. Bad numbers and short
 * rows surface as ReportParserException.
 */
package com.melnevo.index.report.parser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.csv.CSVParserBase;
import org.solmerio.engine.commons.csv.CsvStringListParser;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoIssues;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Report parser which uses {@link CsvStringListParser} with a {@link MelnevoIssue}-specific parsing logic.
 */
public class IssueCsvReportParser extends ReportParserBase {

	/**
	 * The order matters because parseIssue reads row values by position, 0 through 9.
	 */
	private static final List<String> HEADER_FORMAT = Arrays.asList(
			"id",
			"subject",
			"assignee",
			"author",
			"description",
			"created",
			"updated",
			"status",
			"closed",
			"url");

	private static final String DELIMITER = ",";

	public static final String CODE_PATH_KEY = "-csv-issues-";
	public static final long UPDATED_DEFAULT = -1;

	private List<MelnevoIssue> issues = new ArrayList<>();

	@Override
	protected void resetState() {
		// A new list replaces the old one instead of clearing it, so a list already passed on by
		// convertToImportInfos stays unchanged.
		this.issues = new ArrayList<>();
	}

	@Override
	public void parseReport(String report, Optional<String> reportPath) throws ReportParserException {
		try {
			CSVParserBase.Configuration config = new CSVParserBase.Configuration();
			config.setDelimiterChar(DELIMITER.charAt(0));
			CsvStringListParser parser = new CsvStringListParser(config);
			parser.parseAndWrapExceptions(new StringReader(report));

			List<String> header = parser.getHeader();
			if (!isValidHeader(header)) {
				throw new ReportParserException(
						"CSV has the wrong format. It must have the following fields, in that order: [" + String
								.join(",", HEADER_FORMAT) + "]");
			}

			// The first failing row aborts the report; issues from earlier rows stay in the list
			// until the next reset.
			for (List<String> row : parser) {
				issues.add(parseIssue(row, header));
			}

		} catch (SolmeRioException | NumberFormatException e) {
			throw new ReportParserException(e);
		}
	}

	private static boolean isValidHeader(List<String> header) {
		// Compares joined strings by prefix, so extra columns may follow url, but reordered fixed
		// columns fail.
		return String.join(",", header)
				.startsWith(String.join(",", HEADER_FORMAT));
	}

	private static MelnevoIssue parseIssue(
			List<String> row,
			List<String> header
	) throws NumberFormatException, ReportParserException {
		// Rows may be shorter than the header, but not shorter than the ten fixed columns.
		if (row.size() < HEADER_FORMAT.size()) {
			throw new ReportParserException("The row " + row + " from the issue CSV file contains too little entries");
		}

		String id = row.get(0);
		String subject = row.get(1);
		String assignee = row.get(2);
		String author = row.get(3);
		String description = row.get(4);
		Long created = Long.parseLong(row.get(5));
		// An empty updated cell keeps -1. An empty created cell raises NumberFormatException,
		// which parseReport wraps.
		Long updated = UPDATED_DEFAULT;
		if (!StringUtils.isEmpty(row.get(6))) {
			updated = Long.parseLong(row.get(6));
		}
		String status = row.get(7);
		// Only "true", in any case, yields true; an empty cell gives false.
		boolean closed = Boolean.parseBoolean(row.get(8));
		String url = row.get(9);

		// Copies, so removing the parent column below leaves the header and the row untouched.
		List<String> additionalFieldNames = new ArrayList<>(header.subList(HEADER_FORMAT.size(), header.size()));
		List<String> additionalFieldValues = new ArrayList<>(row.subList(HEADER_FORMAT.size(), row.size()));

		// Example: the extra header columns parent,priority with the values 42,high give parent 42
		// and the extras [priority]=[high]. An empty parent cell leaves the parent null, but the
		// column is still removed.
		int indexOfParentField = additionalFieldNames.indexOf("parent");
		String parent = null;
		if (indexOfParentField != -1) {
			// Trailing extra values may be missing, but not the parent column's value.
			if (indexOfParentField >= additionalFieldValues.size()) {
				throw new ReportParserException("The row " + row + " from the issue CSV file contains no parent entry");
			}
			if (!StringUtils.isEmpty(additionalFieldValues.get(indexOfParentField))) {
				parent = additionalFieldValues.get(indexOfParentField);
			}
			additionalFieldNames.remove(indexOfParentField);
			additionalFieldValues.remove(indexOfParentField);
		}

		return new MelnevoIssue(id, subject, assignee, author, description, created, updated, status, closed, url,
				additionalFieldNames, additionalFieldValues, parent);
	}

	@Override
	protected ExternalAnalysisImportInfos convertToImportInfos() {
		return new ExternalAnalysisImportInfos(
				new ExternalAnalysisImportInfo[]{new ExternalAnalysisImportInfoIssues(CODE_PATH_KEY, issues)});
	}

}
