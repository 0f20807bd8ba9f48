package com.melnevo.index.report.coverage;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.report.parser.ReportParserException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

/**
 * Parser for LLVM JSON coverage reports.
 * <p>
 * Supports LLVM coverage export versions:
 * <ul>
 *   <li>2.0.0</li>
 *   <li>2.0.1</li>
 * </ul>
 */
public class LlvmCoverageReportParser extends CoverageReportParserBase {

	/** The type string that identifies the LLVM JSON export format. */
	private static final String LLVM_COVERAGE_TYPE = "llvm.coverage.json.export";

	/** Known versions of the LLVM coverage report. */
	private enum ELlvmCoverageReportVersion {

		VERSION_2_0_0("2.0.0"),

		VERSION_2_0_1("2.0.1"),
		;

		private final String versionString;

		ELlvmCoverageReportVersion(String versionString) {
			this.versionString = versionString;
		}

		public String getVersionString() {
			return versionString;
		}
	}

	/** Parses the given report using the appropriate method given its version */
	@Override
	protected void parseCoverageReport(String report, CoverageInfoRetriever retriever)
			throws ReportParserException {
		try {
			// The first pass maps only type and version, so the report is deserialized twice. An
			// unsupported report fails before its full structure is mapped.
			LlvmCoverageJsonVersionAndType versionAndType =
				JsonUtils.deserializeFromJsonWithNullCheck(report, LlvmCoverageJsonVersionAndType.class);
			ELlvmCoverageReportVersion version = checkTypeAndVersion(versionAndType);

			// There may be differences in the JSON representation depending on the version that we expect
			// to handle here. They aren't reflected in our classes of the parser, though.
			switch (version) {
				// checkTypeAndVersion returns only known constants, so the default branch is
				// reached only if a constant is added to the enum without a case here.
				case VERSION_2_0_0, VERSION_2_0_1 -> parseVersion2Report(report, retriever);
				default -> throw new ReportParserException(
						"Unsupported LLVM report format version: " + version.getVersionString());
			}
		} catch (JsonSerializationException e) {
			throw new ReportParserException("Unable to parse LLVM Coverage JSON report", e);
		}
	}

	/**
	 * Checks the type and version of the report against the expected values.
	 * Throws exception if they are not valid as we only support these explicit types of reports.
	 */
	private static ELlvmCoverageReportVersion checkTypeAndVersion(LlvmCoverageJsonVersionAndType typeAndVersion)
			throws ReportParserException {
		// The type is checked before the version. A missing type is null and fails this check.
		if (!LLVM_COVERAGE_TYPE.equals(typeAndVersion.type)) {
			throw new ReportParserException(
					"Unsupported LLVM Coverage Report Type: " + typeAndVersion.type + ". " + "Expected '"
							+ LLVM_COVERAGE_TYPE + "'.");
		}

		// Versions must match exactly. For example "2.0" or "2.0.2" is rejected, and so is a
		// missing version.
		for (ELlvmCoverageReportVersion version : ELlvmCoverageReportVersion.values()) {
			if (version.getVersionString().equals(typeAndVersion.version)) {
				return version;
			}
		}

		String supportedVersions =
				Arrays.stream(ELlvmCoverageReportVersion.values()).map(ELlvmCoverageReportVersion::getVersionString)
						.collect(Collectors.joining(", "));
		throw new ReportParserException(
				"Unsupported LLVM Coverage Report Version: " + typeAndVersion.version + ". Supported: "
						+ supportedVersions);
	}

	private static void parseVersion2Report(String report, CoverageInfoRetriever retriever)
			throws JsonSerializationException {
		LlvmCoverageJson json = JsonUtils.deserializeFromJsonWithNullCheck(report, LlvmCoverageJson.class);

		for (LlvmCoverageData coverageData : json.data) {
			parseCoverageData(coverageData, retriever);
		}
	}

	private static void parseCoverageData(LlvmCoverageData data, CoverageInfoRetriever retriever) {
		for (LlvmFileCoverage fileCoverage : data.coveragePerFile) {
			LineCoverageInfo coverageInfo = retriever.getOrCreateLineCoverageInfo(fileCoverage.filename);
			parseFileCoverage(fileCoverage, coverageInfo);
		}
	}

	/**
	 * Parses the coverage information of a single file.
	 *
	 * @param fileCoverage The information on the file.
	 */
	private static void parseFileCoverage(LlvmFileCoverage fileCoverage, LineCoverageInfo lineCoverageInfo) {
		// The order matters. Branch lines are collected first so that the segment pass skips them
		// and they keep their branch classification.
		Set<Integer> processedLines = parseBranchCoverageInformation(fileCoverage, lineCoverageInfo);
		parseSegmentCoverageInfo(fileCoverage, lineCoverageInfo, processedLines);
	}

	/**
	 * Parses the branch coverage information for a given file coverage and adds line coverage for each covered
	 * line based on the one provided branch coverage information in a file.
	 * Returns a list of all lines which have branch coverage, so that they can be excluded from code segment coverage.
	 *
	 * @param fileCoverage The given file coverage information.
	 * @param lineCoverageInfo The list of line coverages to add the coverage information to.
	 * @return A list of all lines which have branch coverage, for filtering them out in code segment coverage.
	 */
	private static Set<Integer> parseBranchCoverageInformation(LlvmFileCoverage fileCoverage,
															  LineCoverageInfo lineCoverageInfo) {
		if (fileCoverage.branches == null) {
			return Collections.emptySet();
		}

		Set<Integer> processedLines = new HashSet<>();

		for (LlvmBranchInformation branch : fileCoverage.branches) {
			// Every line from lineStart to lineEnd inclusive gets the same classification. A line
			// spanned by several branches is added once per branch.
			for (int line = branch.lineStart; line <= branch.lineEnd; line++) {
				ELineCoverage coverage;

				// Both outcomes taken gives fully covered, neither gives not covered, exactly one
				// gives partial. Example: counts 3 and 0 give partially covered.
				if (branch.executionCount > 0 && branch.falseExecutionCount > 0) {
					coverage = ELineCoverage.FULLY_COVERED;
				} else if (branch.executionCount == 0 && branch.falseExecutionCount == 0) {
					coverage = ELineCoverage.NOT_COVERED;
				} else {
					coverage = ELineCoverage.PARTIALLY_COVERED;
				}

				processedLines.add(line);
				lineCoverageInfo.addLineCoverage(line, coverage);
			}
		}

		return processedLines;
	}

	/**
	 * Parses the coverage information for a given file coverage and adds the parsed segment coverage information
	 * to the provided line coverage list.
	 *
	 * @param fileCoverage The given file coverage information.
	 * @param lineCoverageInfo The list of line coverages to add coverage information to.
	 * @param processedLines A set of lines that have already been processed in branch coverage.
	 *                       Those lines should not be processed in segment coverage.
	 */
	private static void parseSegmentCoverageInfo(LlvmFileCoverage fileCoverage, LineCoverageInfo lineCoverageInfo,
												 Set<Integer> processedLines) {
		// Each segment is paired with the next one, so the last segment only closes the previous
		// region. With fewer than two segments nothing is added.
		for (int i = 0; i < fileCoverage.segments.size() - 1; i++) {
			LlvmCoverageSegment currentSegment = fileCoverage.segments.get(i);
			if (currentSegment.hasCount) {

				LlvmCoverageSegment nextSegment = fileCoverage.segments.get(i + 1);

				int startLine = currentSegment.line;
				int endLine = nextSegment.line;

				// ignore regions that only differ by columns, not lines
				if (!currentSegment.isRegionEntry && startLine == endLine) {
					continue;
				}

				// Implementation notion: The calculated ranges appear shifted compared to our intuition
				// of line ranges living side by side without overlapping.

				if (!currentSegment.isRegionEntry && startLine < endLine) {
					startLine += 1;
				}

				IntStream segmentLines;

				// Example: start 11 and next segment at line 14 column 1 gives lines 11–13. At
				// column 5 it gives lines 11–14.
				if (nextSegment.col == 1) {
					// start of next range is at very beginning of line.
					// hence, with our intuition the previous line range ends with the previous line - also the
					// next line range starts, which we do not want to be seen as covered by this range.
					segmentLines = IntStream.range(startLine, endLine);
				} else {
					segmentLines = IntStream.rangeClosed(startLine, endLine);
				}

				ELineCoverage howCovered = ELineCoverage.FULLY_COVERED;
				// Segments know no partial state. A count of 0 or less means not covered, anything
				// else means fully covered.
				if (currentSegment.count < 1) {
					howCovered = ELineCoverage.NOT_COVERED;
				}
				lineCoverageInfo.addLineCoverage(segmentLines.filter(line -> !processedLines.contains(line)), howCovered);
			}
		}
	}

	/* ============ AUXILIARY JSON CLASSES ============== */
	private static class LlvmCoverageJsonVersionAndType {
		private String version;

		private String type;
	}

	private static class LlvmCoverageJson {
		private List<LlvmCoverageData> data;
	}

	private static class LlvmCoverageData {

		/**
		 * LLVM names this array "files".
		 */
		@JsonProperty("files")
		private List<LlvmFileCoverage> coveragePerFile;
	}
	private static class LlvmFileCoverage {
		private String filename;
		/**
		 * Empty defaults let a file entry without segments or branches parse. Without segments the
		 * segment pass adds nothing.
		 */
		private final List<LlvmCoverageSegment> segments = new ArrayList<>();

		private final List<LlvmBranchInformation> branches = new ArrayList<>();
	}

	/**
	 * The segment is a JSON array bound by position in field declaration order. Reordering these
	 * fields breaks the mapping.
	 */
	@JsonFormat(shape = JsonFormat.Shape.ARRAY)
	private static class LlvmCoverageSegment {

		@JsonFormat(shape = JsonFormat.Shape.NUMBER)
		private int line;

		@JsonFormat(shape = JsonFormat.Shape.NUMBER)
		private int col;

		@JsonFormat(shape = JsonFormat.Shape.NUMBER)
		private int count;

		@JsonFormat(shape = JsonFormat.Shape.BOOLEAN)
		private boolean hasCount;

		@JsonFormat(shape = JsonFormat.Shape.BOOLEAN)
		private boolean isRegionEntry;

		@JsonFormat(shape = JsonFormat.Shape.BOOLEAN)
		private boolean isGapRegion;
	}

	/**
	 * Also bound by position. Only the line and execution-count fields are used here; the others
	 * keep the positions aligned.
	 */
	@JsonFormat(shape = JsonFormat.Shape.ARRAY)
	private static class LlvmBranchInformation {

		@JsonFormat(shape = JsonFormat.Shape.NUMBER)
		private int lineStart;

		@JsonFormat(shape = JsonFormat.Shape.NUMBER)
		private int columnStart;

		@JsonFormat(shape = JsonFormat.Shape.NUMBER)
		private int lineEnd;

		@JsonFormat(shape = JsonFormat.Shape.NUMBER)
		private int columnEnd;

		@JsonFormat(shape = JsonFormat.Shape.NUMBER)
		private int executionCount;

		@JsonFormat(shape = JsonFormat.Shape.NUMBER)
		private int falseExecutionCount;

		@JsonFormat(shape = JsonFormat.Shape.NUMBER)
		private int fileId;

		@JsonFormat(shape = JsonFormat.Shape.NUMBER)
		private int expandedFileId;

		@JsonFormat(shape = JsonFormat.Shape.NUMBER)
		private int kind;
	}
}
