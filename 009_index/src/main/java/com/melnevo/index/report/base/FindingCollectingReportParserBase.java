package com.melnevo.index.report.base;

import com.melnevo.index.report.parser.ReportParserBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for report parsers that collect findings grouped by file
 * <p>
 * This abstraction handles the generation of {@link ExternalAnalysisImportInfoFindings}
 * from a collection of findings, simplifying them in a basic list per file.
 */
public abstract class FindingCollectingReportParserBase extends ReportParserBase {

	/**
	 * Findings per uniform path. A path registered with an empty list still produces an import
	 * entry of its own. Being a HashMap, the order of the entries is unspecified.
	 */
	private final Map<String, List<DetachedFinding>> findingsByPath = new HashMap<>();

	private String reportContent;

	/** Initializes an empty list of findings for the specified path */
	protected final void initializeFindingsListForPath(String uniformPath) {
		// Registers the path even if no finding follows, so the import carries an empty list for
		// it. An existing list is left untouched.
		findingsByPath.computeIfAbsent(uniformPath, k -> new ArrayList<>());
	}

	/** Adds a finding to the list associated with the specified path */
	protected final void addFindingForPath(String path, DetachedFinding finding) {
		findingsByPath.computeIfAbsent(path, k -> new ArrayList<>()).add(finding);
	}

	@Override
	public void initializeState(String report, Optional<String> reportPath) {
		// Kept only to quote the first 200 characters of the report in the no-findings warning.
		this.reportContent = report;
	}

	@Override
	protected final ExternalAnalysisImportInfos convertToImportInfos() throws StorageException {
		collectFindings();

		// An empty result only logs a warning and the import still goes ahead with no entries. A
		// path registered without findings makes the map non-empty, so it suppresses the warning.
		if (findingsByPath.isEmpty() && !expectEmptyFindings()) {
			getLogger().warn("No findings found. Please check report format: " + StringUtils.abbreviate(reportContent, 200));
		}

		return new ExternalAnalysisImportInfos(CollectionUtils.map(findingsByPath.entrySet(),
				entry -> new ExternalAnalysisImportInfoFindings(entry.getKey(), entry.getValue())));
	}

	/**
	 * Runs the actual collection of findings.
	 * Called within {@link #convertToImportInfos()}.
	 *
	 * @throws StorageException if storage access fails
	 */
	protected abstract void collectFindings() throws StorageException;

	/**
	 * Subclasses return true when a report without findings is legitimate, which silences the
	 * warning.
	 */
	protected boolean expectEmptyFindings() {
		return false;
	}

	/** Creates a detached finding for a specific file line */
	protected static DetachedFinding createLineFinding(int lineNumber, String uniformPath, String ruleId, String categoryName, String message) {
		// Example: a reported line 0 or -3 becomes line 1.
		if (lineNumber < 1) {
			// Some tools output line 0 or negative numbers.
			// Melnevo expects lines to start with 1.
			lineNumber = 1;
		}
		ElementLocation location = createLineLocation(uniformPath, lineNumber);
		return createFindingWithLocation(ruleId, ruleId, categoryName, message, location);
	}

	/** Creates a detached finding for a specific file */
	protected static DetachedFinding createFileFinding(String uniformPath, String ruleId, String categoryName, String message) {
		return createFindingWithLocation(ruleId, ruleId, categoryName, message,
				new ElementLocation(uniformPath));
	}

	protected static TextRegionLocation createLineLocation(String uniformPath, int lineNumber) {
		return createLineLocation(uniformPath, lineNumber, lineNumber);
	}

	/**
	 * Creates a text region location for the given path and lines (1-based).
	 */
	protected static TextRegionLocation createLineLocation(String uniformPath, int startLineNumber, int endLineNumber) {
		// The same uniform path fills both path arguments and both offsets are -1, so only the
		// line numbers come from the caller.
		return new TextRegionLocation(uniformPath, uniformPath, -1, -1, startLineNumber, endLineNumber);
	}
}
