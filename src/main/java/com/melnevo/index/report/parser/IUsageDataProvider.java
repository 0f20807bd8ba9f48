package com.melnevo.index.report.parser;

import com.melnevo.index.testgap.MethodLocation;

import java.util.Optional;

import org.solmerio.lib.commons.collections.PairList;

/**
 * A report parser that also provides usage data: how often methods were executed.
 */
public interface IUsageDataProvider extends IReportParser {

	/**
	 * Returns, for the parsed report, the change of the usage count of each method compared to the given previous
	 * report content (or to no usage if there is none).
	 */
	PairList<MethodLocation, Long> extractUsageDataDelta(Optional<String> previousReportContent)
			throws ReportParserException;
}
