package com.melnevo.index.report.coverage.testwise_coverage;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.melnevo.index.report.coverage.CoverageReportParserBase;
import com.melnevo.index.report.parser.ReportParserException;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.TestInfoContainer;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.math.Range;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A parser for detailed testwise coverage in json form.
 * <p>
 * This parser accepts coverage to be specified by test name. However, duplicate test names are not allowed, see
 * {@link org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever#createTestwiseCoverageInfo(String)} for details.
 * The following json shows the formats expected:
 * <pre>
 * {
 *   "tests": [
 *     {
 *       "uniformPath": "/unitTests/ut12",
 *       "sourcePath": "/unitTests/ut12",
 *       "content": "",
 *       "result": "PASSED",
 *       "duration": "1000",
 *       "message": "",
 *       "paths": [
 *         {
 *           "path": "/unitTests/ut12",
 *           "files": [
 *             {
 *               "fileName": "/bar.css",
 *               "coveredLines": "5,7-9"
 *             },
 *             {
 *               "fileName": "/foo.cpp",
 *               "coveredLines": "1-2,5-9"
 *             }
 *           ]
 *         }
 *       ]
 *     }
 *   ]
 * }
 * </pre>
 * <p>
 * Instances of {@link TestwiseCoverageReport}, {@link TestInfo}, {@link PathCoverage}, and {@link FileCoverage} were
 * generated from this json.
 */
public class TestwiseCoverageReportParser extends CoverageReportParserBase {

	private Gson gson = new Gson();

	@Override
	public void parseCoverageReport(
			String report,
			CoverageInfoRetriever retriever
	) throws ReportParserException {
		try {
			// Gson maps the JSON onto the report classes; malformed JSON surfaces as
			// JsonParseException, which is rethrown below as a parse failure.
			TestwiseCoverageReport testwiseCoverage = gson.fromJson(report, TestwiseCoverageReport.class);
			if (testwiseCoverage == null) {
				throw new JsonParseException("Testwise coverage report is empty");
			}

			for (TestInfo test : testwiseCoverage.tests) {
				// Coverage is keyed by the test's uniform path; duplicate test names are not
				// allowed, see the class comment.
				TestInfoContainer currentTestInfo = retriever.createTestwiseCoverageInfo(test.uniformPath);
				currentTestInfo.setSourcePath(test.sourcePath);
				currentTestInfo.setContent(test.content);
				currentTestInfo.setDurationSeconds(test.duration);
				currentTestInfo.setResult(test.result);
				currentTestInfo.setMessage(test.message);

				// A test without path entries still has its metadata recorded above, but it adds
				// no line coverage.
				if (test.paths == null) {
					continue;
				}

				for (PathCoverage path : test.paths) {
					for (FileCoverage file : path.files) {
						// File names are relative to their path, so each one is combined with the
						// path before coverage is recorded.
						String sourceFile = StringUtils.addPrefix(file.fileName, "/", path.path);
						currentTestInfo.coverageInfo.addLineCoverage(sourceFile, parseLineNumbers(file.coveredLines));
					}
				}
			}
		} catch (JsonParseException e) {
			throw new ReportParserException(e);
		} catch (NumberFormatException e) {
			throw new ReportParserException(new JsonParseException(e));
		}
	}

	/**
	 * Parses comma-separated sequence of ranges of covered line numbers.
	 * <p>
	 * The sequence is of the form {@code xxx-yyy,zzz-qqq,...}.
	 * <p>
	 * All covered line numbers are 1 based (lowest line in a file is 1).
	 * <p>
	 * Ranges are inclusive and single line ranges can be given by just {@code xxx}.
	 */
	private static Set<Range> parseLineNumbers(String lineNumbersString) {

		// Example: "5,7-9" yields the ranges [5,5] and [7,9]. Identical ranges collapse in the
		// set, but overlapping ones are kept separately.
		String[] pairs = lineNumbersString.split(",");
		Set<Range> lineNumbers = new HashSet<>();
		for (String potentialLineRange : pairs) {
			String[] rangeBounds = potentialLineRange.split("-");

			// A part such as "1-2-3" splits into three bounds and fails this check.
			CCSMAssert.isTrue(
					rangeBounds.length == 1 || rangeBounds.length == 2,
					"Line number pattern " + potentialLineRange + " is invalid in: " + lineNumbersString
			);

			// A non-numeric bound makes Integer.parseInt throw NumberFormatException.
			int start = Integer.parseInt(rangeBounds[0]);
			if (rangeBounds.length == 2) {
				int end = Integer.parseInt(rangeBounds[1]);
				lineNumbers.add(new Range(start, end));
			} else {
				// A lone number is a one-line range, e.g. "5" becomes [5,5].
				lineNumbers.add(new Range(start, start));
			}
		}
		return lineNumbers;
	}
}
