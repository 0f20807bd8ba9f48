package com.melnevo.index.report.parser;

import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.service.error.PreconditionFailedException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.lib.commons.logging.ILogger;

import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;

/**
 * A parser for reports of external analysis tools (findings, metrics, coverage). A parser is first initialized with
 * the indexes it resolves paths and elements with, then parses a report; the results are read with
 * {@link #getInfos()}.
 */
public interface IReportParser {

	/** Initializes the parser with the logger and the indexes it uses. Must be called before parsing. */
	void init(ILogger logger, TokenElementIndex tokenElementIndex, BinaryElementIndex binaryElementIndex,
			PathLookupIndex pathLookupIndex, TypeIndex typeIndex);

	/**
	 * Initializes the parser like {@link #init(ILogger, TokenElementIndex, BinaryElementIndex, PathLookupIndex, TypeIndex)},
	 * also handing over the descriptions of the external finding groups. Parsers that do not describe finding groups
	 * ignore them.
	 */
	default void init(ILogger logger, TokenElementIndex tokenElementIndex, BinaryElementIndex binaryElementIndex,
			PathLookupIndex pathLookupIndex, TypeIndex typeIndex,
			ExternalFindingsGroupDescriptionIndex externalFindingsGroupDescriptionIndex) {
		init(logger, tokenElementIndex, binaryElementIndex, pathLookupIndex, typeIndex);
	}

	/** Parses the given report. */
	void parse(String report) throws ReportParserException;

	/** Parses the given report, whose path is given if known. */
	void parse(String report, Optional<String> reportPath) throws ReportParserException;

	/** Returns the results of the last parsed report. */
	ExternalAnalysisImportInfos getInfos() throws ReportParserException;

	/**
	 * Checks that the analyses and tools needed for this report are enabled in the given analysis profile of the
	 * given project.
	 */
	void checkEnabledAnalysesAndTools(AnalysisProfile analysisProfile, String projectName)
			throws PreconditionFailedException;
}
