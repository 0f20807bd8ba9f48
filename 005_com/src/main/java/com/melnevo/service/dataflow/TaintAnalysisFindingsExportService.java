/*
 * Serves one of two CSV tables, chosen by the exportFilteredMethods parameter, from findings
 * stored in the findings index. With the parameter set, it lists the findings of the partition for
 * methods whose taint graph generation failed. Without it, it lists taint analysis findings with
 * source, sink, rule and path statistics. Both tables look up each finding's tracked id by
 * matching location and message in the tracked findings index, and both pass every field through
 * escapeCsvField. The header writers and row writers must list the columns in the same order.
 */
package com.melnevo.service.dataflow;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Optional;

import org.solmerio.engine.commons.findings.StatementPathElement;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Exports the findings of the data taint analysis (returning them as CSV).
 */
@ASolmeRioService(id = "taint-analysis-findings-export.csv", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.DEBUG)
@ASolmeRioServiceDoc(description = "Exports findings of the taint analysis. ")
@ASolmeRioServiceMethodDocs(@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "CSV table with the requested findings.", description = ""))
@ASolmeRioServiceParameterDocs({
	@ASolmeRioServiceParameterDoc(name = "t", required = false, description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon."),
	@ASolmeRioServiceParameterDoc(name = TaintAnalysisFindingsExportService.EXPORT_FILTERED_METHODS_PARAMETER_NAME, required = false, description = "Whether the findings for filtered methods should be exported (if true, normal taint findings will not be exported). Defaults to false.") })
public class TaintAnalysisFindingsExportService extends SolmeRioServiceBase {

	/** Whether the findings for filtered methods should be exported. */
	protected static final String EXPORT_FILTERED_METHODS_PARAMETER_NAME = "exportFilteredMethods";

	// The semicolon separator is used both between columns and in escapeCsvField's check for which
	// fields need quoting.
	private static final char CSV_SEPARATOR_CHAR = ';';

	private static final String TAINT_ANALYIS_FINDINGS_PARTITION = "datataint-findings";

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Both indexes are opened with the same history option, so findings and tracked ids come
		// from the same point in time.
		HistoryAccessOption historyOption = determineHistoryOption(query);

		FindingsIndex findingsIndex = openProjectIndex(FindingsIndex.class, historyOption);
		TrackedFindingsIndex trackedFindingsIndex = openProjectIndex(TrackedFindingsIndex.class, historyOption);

		// The CSV is built in memory and returned as one string; the IOException handler covers
		// closing the writers.
		try (StringWriter stringWriter = new StringWriter(); PrintWriter writer = new PrintWriter(stringWriter)) {
			// When the parameter is true only the filtered-methods table is written; otherwise
			// only the taint findings table is written.
			if (query.getBooleanParameter(EXPORT_FILTERED_METHODS_PARAMETER_NAME)) {
				writeFilteredMethodsFindingsTable(findingsIndex, trackedFindingsIndex, writer);
			} else {
				writeTaintFindingsTable(findingsIndex, trackedFindingsIndex, writer);
			}
			return new HttpResult(EMimeType.CSV, stringWriter.toString());
		} catch (IOException e) {
			throw new InternalServiceException("Exception while appending custom check info to latex output", e);
		}
	}

	/**
	 * Write table of all methods that were filtered out from taint analysis
	 */
	private static void writeFilteredMethodsFindingsTable(FindingsIndex findingsIndex,
			TrackedFindingsIndex trackedFindingsIndex, PrintWriter writer) throws StorageException {
		writeFilteredMethodFindingsHeader(writer);

		// Each pair holds a uniform path and that path's findings; pairs with a null or empty list
		// add no rows.
		PairList<String, ArrayList<IndexFinding>> findingsIndexEntries = findingsIndex
				.getFindingsInPartition("FailedMethodTaintGraphGenerationFindings");

		for (Pair<String, ArrayList<IndexFinding>> findingsIndexEntry : findingsIndexEntries) {
			if (CollectionUtils.isNullOrEmpty(findingsIndexEntry.getSecond())) {
				continue;
			}
			for (IndexFinding finding : findingsIndexEntry.getSecond()) {
				String findingId = getFindingId(finding, trackedFindingsIndex);
				writeFilteredMethodFinding(findingsIndexEntry.getFirst(), finding, findingId, writer);
			}
		}
	}

	// Writes five columns in the same order as writeFilteredMethodFindingsHeader.
	private static void writeFilteredMethodFinding(String uniformPath, IndexFinding finding, String findingId,
			PrintWriter writer) {
		writer.append(escapeCsvField(uniformPath));
		writer.append(CSV_SEPARATOR_CHAR);

		writer.append(escapeCsvField(finding.getLocationString()));
		writer.append(CSV_SEPARATOR_CHAR);

		writer.append(escapeCsvField(finding.getTypeId()));
		writer.append(CSV_SEPARATOR_CHAR);

		writer.append(escapeCsvField(finding.getMessage()));
		writer.append(CSV_SEPARATOR_CHAR);

		writer.append(escapeCsvField(findingId));
		writer.append('\n');
	}

	// The header is written before any row, so an empty partition still produces a one-line CSV.
	private static void writeFilteredMethodFindingsHeader(PrintWriter writer) {
		writer.append("uniformPath");
		writer.append(CSV_SEPARATOR_CHAR);

		writer.append("location");
		writer.append(CSV_SEPARATOR_CHAR);

		writer.append("type");
		writer.append(CSV_SEPARATOR_CHAR);

		writer.append("message");
		writer.append(CSV_SEPARATOR_CHAR);

		writer.append("findingId");
		writer.append('\n');
	}

	/** Write the finding table for taint analysis findings */
	private static void writeTaintFindingsTable(FindingsIndex findingsIndex, TrackedFindingsIndex trackedFindingsIndex,
			PrintWriter writer) throws StorageException {
		writeTaintAnalysisFindingsHeader(writer);

		// Reads the taint findings partition named by the constant, pair by pair as in the
		// filtered-methods table.
		PairList<String, ArrayList<IndexFinding>> findingsIndexEntries = findingsIndex
				.getFindingsInPartition(TAINT_ANALYIS_FINDINGS_PARTITION);

		for (Pair<String, ArrayList<IndexFinding>> findingsIndexEntry : findingsIndexEntries) {
			if (CollectionUtils.isNullOrEmpty(findingsIndexEntry.getSecond())) {
				continue;
			}
			for (IndexFinding finding : findingsIndexEntry.getSecond()) {
				String findingId = getFindingId(finding, trackedFindingsIndex);
				writeTaintAnalysisFinding(findingsIndexEntry.getFirst(), finding, findingId, writer);
			}
		}
	}

	// Loads the tracked findings of the finding's file and takes the first one whose location
	// string and message both equal the finding's, or "unknown" when none match.
	private static String getFindingId(IndexFinding finding, TrackedFindingsIndex trackedFindingsIndex)
			throws StorageException {
		ArrayList<TrackedFinding> findingsInFile = trackedFindingsIndex
				.getValue(finding.getLocation().getUniformPath());

		Optional<TrackedFinding> optionalTrackedFinding = findingsInFile.stream()
				.filter(trackedFinding -> trackedFinding.getLocationString().equals(finding.getLocationString())
						&& trackedFinding.getMessage().equals(finding.getMessage()))
				.findFirst();

		if (optionalTrackedFinding.isPresent()) {
			return optionalTrackedFinding.get().getId();
		}
		return "unknown";
	}

	private static void writeTaintAnalysisFinding(String uniformPath, IndexFinding finding, String findingId,
			PrintWriter writer) {

		// The first element of the statement path is treated as the source; the path must be
		// non-empty for this call.
		StatementPathElement source = finding.getStatementPath().get(0);
		// When getSinks returns several elements, getAny picks one, so the sink columns show a
		// single sink.
		StatementPathElement sink = CollectionUtils.getAny(TaintAnalysisUtils.getSinks(finding.getStatementPath()));

		// Findings without a "Rule name" property get "No Rule" in that column.
		String findingRuleName = finding.getProperties().getOrDefault("Rule name", "No Rule").toString();

		writer.append(escapeCsvField(uniformPath));
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append(escapeCsvField(source.getLocation().toLocationString()));
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append(escapeCsvField(source.getDescription()));
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append(escapeCsvField(sink.getLocation().toLocationString()));
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append(escapeCsvField(sink.getDescription()));
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append(escapeCsvField(finding.getCategoryName()));
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append(escapeCsvField(findingRuleName));
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append(escapeCsvField(finding.getMessage()));
		writer.append(CSV_SEPARATOR_CHAR);
		// pathNodes counts every element of the statement path, including repeated files.
		writer.append(escapeCsvField(String.valueOf(finding.getStatementPath().size())));
		writer.append(CSV_SEPARATOR_CHAR);
		// involvedFiles counts distinct uniform paths: a path through files A, A, B, A gives
		// pathNodes 4 and involvedFiles 2.
		writer.append(escapeCsvField(String
				.valueOf(finding.getStatementPath().stream().map(pathElement -> pathElement.getLocation().getUniformPath())
						.distinct().count())));
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append(escapeCsvField(findingId));
		writer.append('\n');
	}

	// Lists eleven columns in the same order as writeTaintAnalysisFinding.
	private static void writeTaintAnalysisFindingsHeader(PrintWriter writer) {
		writer.append("uniformPath");
		writer.append(CSV_SEPARATOR_CHAR);

		writer.append("sourceLocation");
		writer.append(CSV_SEPARATOR_CHAR);

		writer.append("sourceDescription");
		writer.append(CSV_SEPARATOR_CHAR);

		writer.append("sinkLocation");
		writer.append(CSV_SEPARATOR_CHAR);

		writer.append("sinkDescription");
		writer.append(CSV_SEPARATOR_CHAR);

		writer.append("findingCategory");
		writer.append(CSV_SEPARATOR_CHAR);

		writer.append("findingRule");
		writer.append(CSV_SEPARATOR_CHAR);

		writer.append("message");
		writer.append(CSV_SEPARATOR_CHAR);

		writer.append("pathNodes");
		writer.append(CSV_SEPARATOR_CHAR);

		writer.append("involvedFiles");
		writer.append(CSV_SEPARATOR_CHAR);

		writer.append("findingId");
		writer.append('\n');
	}

	/**
	 * Escapes a string by prepending a delimiter character where necessary.
	 * String is enclosed in quotation marks when necessary.
	 */
	private static String escapeCsvField(String field) {
		// Every quote is doubled first, and the field is then quoted when it contains the
		// separator, a newline or a quote: a"b becomes "a""b" and x;y becomes "x;y".
		String newField = field.replaceAll("\"", "\"\"");
		if (StringUtils.containsOneOf(newField, String.valueOf(CSV_SEPARATOR_CHAR), "\n", "\"")) {
			return "\"" + newField + "\"";
		}
		return newField;
	}

}
