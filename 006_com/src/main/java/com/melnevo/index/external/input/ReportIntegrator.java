/*
 * Turns the raw reports uploaded in an import session into parsed import infos. processReports
 * picks out the paths whose original path is a raw report and removes them from the caller's set.
 * It loads their stored infos from the session index in one lookup and parses every report info of
 * each with a parser chosen by its format and initialised with the shared indexes. The corrected
 * paths named by the parsed infos are added back to the caller's set, and all parsed infos are
 * inserted and merged into the session in a single call at the end.
 */
package com.melnevo.index.external.input;

import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.report.ReportParserFactory;
import com.melnevo.index.report.parser.IPathPrefixedReportParser;
import com.melnevo.index.report.parser.IReportParser;
import com.melnevo.index.report.parser.ReportParserException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoReport;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Functionality to turn primary data reports (such as coverage reports) into import information from which we can
 * resolve findings.
 */
class ReportIntegrator {

	private final ExternalAnalysisImportSessionIndex sessionIndex;
	private final PathLookupIndex pathLookupIndex;
	private final TypeIndex typeIndex;
	private final ExternalFindingsGroupDescriptionIndex externalFindingsGroupDescriptionIndex;
	private final TokenElementIndex contentIndex;
	private final BinaryElementIndex binaryElementIndex;
	private final ILogger logger;
	private final PathCorrector pathCorrector;

	public ReportIntegrator(ExternalAnalysisImportSessionIndex sessionIndex, PathLookupIndex pathLookupIndex,
			TypeIndex typeIndex,
			ExternalFindingsGroupDescriptionIndex externalFindingsGroupDescriptionIndex,
			TokenElementIndex contentIndex, BinaryElementIndex binaryElementIndex,
			ILogger logger, PathCorrector pathCorrector) {
		this.sessionIndex = sessionIndex;
		this.pathLookupIndex = pathLookupIndex;
		this.typeIndex = typeIndex;
		this.externalFindingsGroupDescriptionIndex = externalFindingsGroupDescriptionIndex;
		this.contentIndex = contentIndex;
		this.binaryElementIndex = binaryElementIndex;
		this.logger = logger;
		this.pathCorrector = pathCorrector;
	}

	/**
	 * Parses all reports in the provided paths and stores the resulting infos in the session index.
	 */
	public void processReports(Set<ImportInfoPath> paths, ExternalAnalysisSessionInfo session)
			throws StorageException {
		// make a copy so that we can remove reports without affecting the iteration
		Set<ImportInfoPath> reportPaths = CollectionUtils.filterToSet(paths,
				path -> ExternalAnalysisImportInfoReport.isRawReportPath(path.getOriginalPath()));
		// With no report paths, neither the caller's set nor the session index is touched.
		if (reportPaths.isEmpty()) {
			return;
		}

		// Removal comes before the loop adds corrected paths, so a corrected path equal to a
		// report path stays in the set.
		paths.removeAll(reportPaths);
		// One batched lookup for all report paths, keyed by original path so each report path can
		// find its infos below.
		Map<String, ExternalAnalysisImportInfos> importInfosByOriginalPath = sessionIndex.getImportInfos(session,
				CollectionUtils.map(reportPaths, ImportInfoPath::getOriginalPath));

		List<ExternalAnalysisImportInfos> newImportInfos = new ArrayList<>();
		for (ImportInfoPath reportPath : reportPaths) {
			ExternalAnalysisImportInfos importInfos = importInfosByOriginalPath.get(reportPath.getOriginalPath());
			// Every report path must already have stored infos; a missing entry fails the
			// assertion instead of being skipped.
			CCSMAssert.isNotNull(importInfos, "No import info found for " + reportPath.getOriginalPath());
			// Only report-type infos of the path are parsed; other info types stored under it are
			// ignored here.
			for (ExternalAnalysisImportInfoReport reportInfo : importInfos
					.filterByType(ExternalAnalysisImportInfoReport.class)) {
				ExternalAnalysisImportInfos parseResult = parseReport(reportInfo);
				newImportInfos.add(parseResult);
				// The files the report refers to are handed back through the caller's set, after
				// path correction.
				paths.addAll(pathCorrector.correctPaths(parseResult.getContainedPaths()));
			}
		}
		// Stored once after all parsing, so a parse failure in any report leaves the session
		// without infos from every report of this call.
		sessionIndex.insertAndMergeImportInfos(session, newImportInfos);
	}

	/** Parses a raw import info report and returns the resulting import infos from the report. */
	private ExternalAnalysisImportInfos parseReport(ExternalAnalysisImportInfoReport rawReportInfo)
			throws StorageException {
		ExternalAnalysisImportInfos infos = new ExternalAnalysisImportInfos();
		IReportParser reportParser = createReportParser(rawReportInfo);
		List<String> reports = rawReportInfo.getData();
		// A report info can hold several report contents; index i pairs each content with its own
		// name.
		for (int i = 0; i < reports.size(); i++) {
			try {
				// The uploaded file's name is the report's path, as a committed report's path is.
				reportParser.parse(reports.get(i), rawReportInfo.getReportName(i));
				infos.addAll(reportParser.getInfos());
			} catch (ReportParserException e) {
				// The first unparsable report aborts the whole call, wrapped as a StorageException
				// with the parser error as cause.
				throw new StorageException("Could not parse report", e);
			}
		}

		return infos;
	}

	/**
	 * Creates a report parser for the type of report defined in the report import info.
	 */
	private IReportParser createReportParser(ExternalAnalysisImportInfoReport importInfo) {
		// The stored format string is matched to the enum ignoring letter case.
		EReportFormat reportFormat = EnumUtils.valueOfIgnoreCase(EReportFormat.class, importInfo.getReportFormat());
		IReportParser reportParser = ReportParserFactory.createParser(reportFormat);
		// The parser receives the shared indexes before any parse call uses it.
		reportParser.init(logger, contentIndex, binaryElementIndex, pathLookupIndex, typeIndex,
				externalFindingsGroupDescriptionIndex);
		String pathPrefix = importInfo.getPathPrefix();
		// A prefix is set only when the parser supports one and the stored prefix is non-empty;
		// otherwise the parser keeps its own default.
		if (reportParser instanceof IPathPrefixedReportParser && !StringUtils.isEmpty(pathPrefix)) {
			((IPathPrefixedReportParser) reportParser).setPathPrefix(Optional.of(pathPrefix));
		}
		return reportParser;
	}
}
