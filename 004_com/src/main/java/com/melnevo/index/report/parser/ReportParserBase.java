package com.melnevo.index.report.parser;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.core.IMatchingPathsLookup;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.PreconditionFailedException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** Base class for {@link IReportParser} implementations. */
public abstract class ReportParserBase implements IReportParser {

	private ILogger logger;

	private PathLookupIndex pathLookupIndex;

	protected TokenElementIndex tokenElementIndex;

	protected BinaryElementIndex binaryElementIndex;

	private TypeIndex typeIndex;

	/**
	 * Must run before getInfos, which asserts that the token element index is set, and before
	 * resolvePath, which reads the path lookup index.
	 */
	@Override
	public void init(
			ILogger logger,
			TokenElementIndex tokenElementIndex,
			BinaryElementIndex binaryElementIndex,
			PathLookupIndex pathLookupIndex,
			TypeIndex typeIndex
	) {
		this.logger = logger;
		this.tokenElementIndex = tokenElementIndex;
		this.binaryElementIndex = binaryElementIndex;
		this.pathLookupIndex = pathLookupIndex;
		this.typeIndex = typeIndex;
	}

	/** Getter for {@link #typeIndex}. */
	public TypeIndex getTypeIndex() {
		return typeIndex;
	}

	/** Getter for {@link #logger}. */
	public ILogger getLogger() {
		return logger;
	}

	@Override
	public final void parse(String report) throws ReportParserException {
		// Parsers that require a report path, such as CodeInspectorJsonParser, fail when called
		// this way.
		parse(report, Optional.empty());
	}

	@Override
	public final void parse(String report, Optional<String> reportPath) throws ReportParserException {
		// Order matters here. State is cleared first so a reused instance drops results from
		// earlier reports, then initialized, then filled by parseReport.
		resetState();
		initializeState(report, reportPath);
		parseReport(report, reportPath);
	}

	/** Initializes the state for parsing the given report. */
	@SuppressWarnings("unused")
	protected void initializeState(String report, Optional<String> reportPath) {
		// no-op
	}

	/** Ensures the state is cleared. Expected to be called at the start of {@link #parse(String)} */
	protected abstract void resetState();

	/**
	 * Parses the given {@code report}. After calling this method, the results can be read via {@link #getInfos()}.
	 *
	 * @param reportPath the path to the report. Should be specified if available, because many parsers need an accurate
	 *                   path.
	 */
	protected abstract void parseReport(String report, Optional<String> reportPath) throws ReportParserException;

	@Override
	public ExternalAnalysisImportInfos getInfos() throws ReportParserException {
		try {
			// Fails if init was not called first.
			CCSMAssert.isNotNull(tokenElementIndex);
			return convertToImportInfos();
		} catch (StorageException e) {
			// Storage failures during conversion are rethrown as parse failures, keeping the
			// original exception as the cause.
			throw new ReportParserException("Failed to access storage: " + e.getMessage(), e);
		}
	}

	/** Converts the report to {@link ExternalAnalysisImportInfos}. */
	protected abstract ExternalAnalysisImportInfos convertToImportInfos() throws StorageException;

	/**
	 * Tries to resolve a given path to a uniform path.
	 *
	 * @param pathFromReport is the path found in a report. This should only be the relative path, meaning that the source code path prefix is stripped.
	 * @return <code>pathFromReport</code> uniformized or an empty value, if the path could not be uniformized.
	 */
	protected Optional<String> resolvePath(String pathFromReport) throws StorageException {
		// Returns empty when no indexed path matches. Callers such as CodeInspectorJsonParser then
		// skip the entry.
		return pathLookupIndex.lookupBestMatchForPath(pathFromReport);
	}

	/**
	 * Resolves a test path from a report with the given lookup of test paths: the path below the type prefix is looked
	 * up by suffix; if test locations (Ant patterns) are given, only candidates matching one of them are plausible.
	 * Returns the found test path, or the given path if none is found.
	 */
	public static UniformPath resolveTestPath(UniformPath testUniformPath, Optional<List<String>> testLocations,
			IMatchingPathsLookup testMatchingPathsLookup) {
		try {
			return testMatchingPathsLookup.lookupBestPath(testUniformPath.getSubPath(0).toString(),
					candidate -> testLocations.map(locations -> locations.stream().anyMatch(
							location -> AntPatternUtils.convertPattern(location, true).matcher(candidate).find()))
							.orElse(true))
					.map(UniformPathCompatibilityUtil::convert).orElse(testUniformPath);
		} catch (StorageException e) {
			throw new IllegalStateException("Could not look up the test path " + testUniformPath, e);
		}
	}

	static protected DetachedFinding createFindingWithLocation(
			String ruleId,
			String groupName,
			String categoryName,
			String message,
			ElementLocation elementLocation
	) {
		DetachedFinding finding = new DetachedFinding(groupName, categoryName, message, elementLocation);
		// The rule id is stored as a finding property under the key "Rule ID".
		finding.setProperty("Rule ID", ruleId);
		return finding;
	}

	/**
	 * Does nothing by default. Subclasses may override this to run more specific checks.
	 */
	@Override
	public void checkEnabledAnalysesAndTools(
			AnalysisProfile analysisProfile,
			String projectName
	) throws PreconditionFailedException {
		// no-op
	}

	/**
	 * Utility method to check if a tool is enabled.
	 *
	 * @throws PreconditionFailedException if the tool is not enabled in the analysis profile.
	 */
	protected static void checkEnabledAnalysisTool(
			EAnalysisTool tool,
			AnalysisProfile analysisProfile,
			String projectName
	) throws PreconditionFailedException {
		// The tool must be listed in the profile; otherwise the upload is rejected with a message
		// naming the tool and project.
		if (!analysisProfile.getTools().contains(tool)) {
			throw new PreconditionFailedException("Upload failed. " + tool.getName()
					+ " analysis is not enabled in the analysis configuration for project: "
					+ projectName + ".");
		}
	}
}
