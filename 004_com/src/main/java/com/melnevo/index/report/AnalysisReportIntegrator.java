/*
 * Parses every added or changed report into import infos and stores them in the parsed report
 * index. Line coverage is stamped with the commit timestamp, every info gets the report's
 * partition, and entries for deleted reports are removed. The framework supplies the report
 * content values through setReportContent before process runs. Each parser is chosen by report
 * format and given the read indexes. When usage integration is enabled and the parser provides
 * usage data, method moves since the previous version of the same report are applied, then usage
 * count deltas against that previous content are added. Parse failures are logged, leave the
 * report out of the parsed results, and do not stop usage integration.
 */
package com.melnevo.index.report;

import com.melnevo.index.report.parser.IAbapScovHandlingParser;
import com.melnevo.index.report.parser.IReportParser;
import com.melnevo.index.report.parser.IUsageDataProvider;
import com.melnevo.index.report.parser.ReportParserException;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.abap.AbapScovMethodMappingIndex;
import com.melnevo.index.testgap.abap.MethodKeyTranslator;
import com.melnevo.index.usage.MethodUsageCountIndex;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.ReportContentIndex;
import org.solmerio.engine.index.resource.ReportContentIndex.ReportContent;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLineCoverage;
import org.solmerio.lib.commons.collections.PairList;

/** Processor that integrates all reports. */
@ASolmeRioProcessor
public class AnalysisReportIntegrator extends SolmeRioProcessorBase {

	/** The report content index. */
	private ReportContentIndex reportContentIndex;

	/** The report content index of the previous state. */
	private ReportContentIndex previousReportContentIndex;

	/** The delta against the report content index. */
	private KeyDelta reportContentDelta;

	/** Whether usage data shall be integrated. */
	@ASolmeRioFieldParameter(parameter = "integrate-usage-data", attribute = "value")
	public boolean integrateUsageData;

	/** The commit of the revision currently processed. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/** The path lookup index. */
	@ASolmeRioFieldParameter(parameter = "path-lookup", attribute = "r-index")
	public PathLookupIndex pathLookupIndex;

	/** The type index. */
	@ASolmeRioFieldParameter(parameter = "types", attribute = "r-index")
	public TypeIndex typeIndex;

	/** The token element index. */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "r-index")
	public TokenElementIndex tokenElementIndex;

	/** The binary element index. */
	@ASolmeRioFieldParameter(parameter = "binary-content", attribute = "r-index")
	public BinaryElementIndex binaryElementIndex;

	/** Index storing mapping of ABAP method key -> SCOV method key. */
	@ASolmeRioFieldParameter(parameter = "abap-method-mappings", attribute = "r-index")
	public AbapScovMethodMappingIndex mappingIndex;

	/** Index storing parsed report content. */
	@ASolmeRioFieldParameter(parameter = "parsed-report-content", attribute = "rw-index")
	public ParsedReportIndex parsedReportIndex;

	/** The store Indexes the raw MethodInfo files created by the TGA. */
	@ASolmeRioFieldParameter(parameter = "tga-method-info", attribute = "raw-store")
	public IStore rawMethodInfoStore;

	/** The repository log file index */
	@ASolmeRioFieldParameter(parameter = "repository-log-file", attribute = "r-index")
	public RepositoryLogFileIndex repositoryLogFileIndex;

	/** Index storing the usage counts of a specific method */
	@ASolmeRioFieldParameter(parameter = "method-usage-count", attribute = "rw-index")
	public MethodUsageCountIndex usageCountIndex;

	/** Sets the report content. */
	@ASolmeRioParameter(name = "report-content", minOccurrences = 1, maxOccurrences = 1)
	public void setReportContent(
			@ASolmeRioAttribute(name = "r-index") ReportContentIndex index,
			@ASolmeRioAttribute(name = "r-prev-index") ReportContentIndex previousIndex,
			@ASolmeRioAttribute(name = "delta") KeyDelta delta) {
		// The current index and delta drive process; the previous index is read only by the usage
		// integration step.
		this.reportContentIndex = index;
		this.previousReportContentIndex = previousIndex;
		this.reportContentDelta = delta;
	}

	@Override
	public Void process() throws SolmeRioException {
		List<String> changedPaths = reportContentDelta.getAddedOrChangedKeysAsStrings();
		// The loop below pairs paths and contents by position, so it relies on the values coming
		// back in key order.
		List<ReportContent> contents = reportContentIndex.getValues(changedPaths);

		// Results are collected first so the parsed index is written with a single setValues call.
		PairList<String, ExternalAnalysisImportInfos> parsedReports = new PairList<>();

		for (int i = 0; i < changedPaths.size(); i++) {
			parseReport(changedPaths.get(i), contents.get(i), parsedReports);
		}

		// Deleted reports have their parsed results removed before the new results are written.
		if (!reportContentDelta.getDeletedKeys().isEmpty()) {
			parsedReportIndex.removeValues(reportContentDelta.getDeletedKeysAsStrings());
		}

		// Skips the write when no report parsed successfully.
		if (!parsedReports.isEmpty()) {
			parsedReportIndex.setValues(parsedReports);
		}
		return null;
	}

	/** Parses a single report content. */
	private void parseReport(String reportPath, ReportContent reportContent,
			PairList<String, ExternalAnalysisImportInfos> parsedReports) throws StorageException {
		// Created outside the try block so the usage step further down can still use the parser
		// after a parse failure.
		IReportParser parser = createAndInitParser(reportContent.getFormat());
		try {
			// parsing
			parser.parse(reportContent.getContent(), Optional.of(reportPath));

			ExternalAnalysisImportInfos infos = parser.getInfos();

			// We need to set the timestamp on the line coverage data.
			for (ExternalAnalysisImportInfoLineCoverage info : infos
					.filterByType(ExternalAnalysisImportInfoLineCoverage.class)) {
				// Every line coverage entry gets the commit's timestamp, e.g. all coverage from
				// this report carries the time of the revision being processed.
				info.getData().setTimestamp(commit.getTimestamp());
			}

			for (ExternalAnalysisImportInfo<?> info : infos.getInfos()) {
				// Every info of the report, of any type, inherits the report's partition.
				info.setPartition(reportContent.getPartition());
			}

			// Reached only on a successful parse; after a failure, any parsed value stored for
			// this path earlier is neither replaced nor removed in this run.
			parsedReports.add(reportPath, infos);
		} catch (ReportParserException e) {
			getLogger().error("Failed parsing " + reportPath + ": " + e.getMessage(), e);
		}

		// Runs whether or not parsing succeeded.
		integrateUsageDataIfEnabled(reportPath, parser);
	}

	private void integrateUsageDataIfEnabled(String reportPath, IReportParser parser)
			throws StorageException {
		// Requires both the flag and a parser type that implements IUsageDataProvider.
		if (!integrateUsageData || !(parser instanceof IUsageDataProvider)) {
			// can stop early if report type does not support method usage
			// integration
			return;
		}

		try {
			ReportContent oldReportContent = previousReportContentIndex.getValue(reportPath);
			// A null previous content means the report is new, so no moves are applied and the
			// delta is computed with an empty Optional.
			if (oldReportContent != null) {
				// Apply the method moves since the previous report.
				MethodKeyTranslator translator = new MethodKeyTranslator(rawMethodInfoStore,
						repositoryLogFileIndex, commit.getBranchName(), getLogger());
				// Moves between the previous report's timestamp and the commit are applied to the
				// stored counts before the new deltas are added.
				usageCountIndex.applyMethodMoves(
						translator.getMovesSince(commit.getTimestamp(),
								oldReportContent.getTimestamp()));
			}

			// The delta is computed by the parser that already parsed the current content,
			// compared against the previous content when present.
			PairList<MethodLocation, Long> locationAndDeltas = ((IUsageDataProvider) parser)
					.extractUsageDataDelta(
							Optional.ofNullable(oldReportContent).map(ReportContent::getContent));

			usageCountIndex.addUsageCountDeltas(locationAndDeltas);
		} catch (ReportParserException e) {
			getLogger().error("Failed parsing old report when persisting usage data usage data for "
					+ reportPath + ": " + e.getMessage(), e);
		}
	}

	/** Creates and initializes a parser. */
	private IReportParser createAndInitParser(EReportFormat format) {
		// The concrete parser depends only on the report format.
		IReportParser parser = ReportParserFactory.createParser(format);
		parser.init(getLogger(), tokenElementIndex, binaryElementIndex, pathLookupIndex,
				typeIndex);

		// ABAP SCOV-handling parsers additionally need the method mapping index.
		if (parser instanceof IAbapScovHandlingParser) {
			((IAbapScovHandlingParser) parser).setAbapScovMethodMappingIndex(mappingIndex);
		}

		return parser;
	}

}
