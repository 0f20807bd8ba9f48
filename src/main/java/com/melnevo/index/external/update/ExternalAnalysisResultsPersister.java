package com.melnevo.index.external.update;

import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.report.ParsedReportIndex;
import com.melnevo.index.testcoverage.LineCoverageIndex;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultFindings;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultLineCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResults;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Persists the results of external analysis uploads. The findings of an upload partition are stored in their own
 * partition of the findings index, whose name is the upload partition with the prefix {@value #EXTERNAL_PREFIX}.
 * Their line coverage is stored in the upload partition of the line coverage index. It runs at the commit of an upload
 * that the {@link ExternalAnalysisResultsChangeRetriever} hands on, for the files the upload changed; and at a commit
 * that changed reports of the repository, parsed into the parsed report index, whose findings it stores in the
 * partition of the report (its path, with the prefix).
 */
@ASolmeRioProcessor(description = "Persists the findings and line coverage of external analysis results.")
public class ExternalAnalysisResultsPersister extends SolmeRioProcessorBase {

	/** Prefix of the findings index partitions holding the findings of upload partitions. */
	public static final String EXTERNAL_PREFIX = "external:";

	/** The change of the commit tree of the uploads, under the commit of an upload. */
	@ASolmeRioFieldParameter(parameter = ExternalAnalysisResultsChangeRetriever.COMMIT_TREE_INDEX_NAME, attribute = "delta", optional = true)
	public KeyDelta uploadDelta = KeyDelta.EMPTY;

	/** The results of the uploads. */
	@ASolmeRioFieldParameter(parameter = ExternalAnalysisResultIndex.INDEX_NAME, attribute = "r-index")
	public ExternalAnalysisResultIndex resultIndex;

	/** The parsed reports of the repository. */
	@ASolmeRioFieldParameter(parameter = ParsedReportIndex.INDEX_NAME, attribute = "r-index")
	public ParsedReportIndex parsedReportIndex;

	/** The reports of the repository parsed anew or deleted. */
	@ASolmeRioFieldParameter(parameter = ParsedReportIndex.INDEX_NAME, attribute = "delta", optional = true)
	public KeyDelta parsedReportDelta = KeyDelta.EMPTY;

	/** The findings index the findings are stored in. */
	@ASolmeRioFieldParameter(parameter = FindingsIndex.INDEX_NAME, attribute = "rw-index")
	public FindingsIndex findingsIndex;

	/** The findings schema, which assesses the findings. */
	@ASolmeRioFieldParameter(parameter = FindingsSchemaIndex.INDEX_NAME, attribute = "r-index")
	public FindingsSchemaIndex schemaIndex;

	/** The line coverage index the coverage is stored in. */
	@ASolmeRioFieldParameter(parameter = LineCoverageIndex.INDEX_NAME, attribute = "rw-index")
	public LineCoverageIndex lineCoverageIndex;

	/** Returns the findings index partition that holds the findings of the given upload partition. */
	public static String makeExternalFindingsPartition(String uploadPartition) {
		return EXTERNAL_PREFIX + uploadPartition;
	}

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		ExternalAnalysisCommitInfo commitInfo = resultIndex.getCommitInfo();
		if (!uploadDelta.isEmpty() && commitInfo != null) {
			persistUpload(commitInfo.getPartition(), commitInfo.getFileDelta(), commitInfo.getCommit().getTimestamp());
		}
		for (String report : parsedReportDelta.getAllKeysAsStrings()) {
			String partition = makeExternalFindingsPartition(report);
			findingsIndex.removeFindings(partition, findingsIndex.getFindingsInPartition(partition).extractFirstList());
			ExternalAnalysisImportInfos infos = parsedReportIndex.getValue(report);
			if (infos != null) {
				PairList<String, ArrayList<IndexFinding>> findings = new PairList<>();
				for (ExternalAnalysisImportInfoFindings info : infos.filterByType(ExternalAnalysisImportInfoFindings.class)) {
					findings.add(info.getUniformPath(), new ArrayList<>(info.createAnalysisResult().getData()));
				}
				findingsIndex.setFindings(partition, findings, schemaIndex.getFindingsSchema());
			}
		}
		return null;
	}

	/**
	 * Stores the findings and line coverage (with the upload's timestamp) of the files the upload changed in the
	 * partition; the findings of the files it removed are removed.
	 */
	private void persistUpload(String uploadPartition, KeyDelta fileDelta, long timestamp) throws SolmeRioException {
		String partition = makeExternalFindingsPartition(uploadPartition);
		findingsIndex.removeFindings(partition, fileDelta.getDeletedKeysAsStrings());
		List<String> paths = fileDelta.getAddedOrChangedKeysAsStrings();
		List<ExternalAnalysisResults> results = resultIndex.getAnalysisResults(uploadPartition, paths);
		PairList<String, ArrayList<IndexFinding>> findings = new PairList<>();
		for (int i = 0; i < paths.size(); i++) {
			if (results.get(i) == null) {
				continue;
			}
			ArrayList<IndexFinding> pathFindings = new ArrayList<>();
			results.get(i).getResultsOfType(ExternalAnalysisResultFindings.class)
					.forEach(result -> pathFindings.addAll(result.getData()));
			if (!pathFindings.isEmpty()) {
				findings.add(paths.get(i), pathFindings);
			}
			for (ExternalAnalysisResultLineCoverage coverage : results.get(i)
					.getResultsOfType(ExternalAnalysisResultLineCoverage.class)) {
				coverage.getData().setTimestamp(timestamp);
				lineCoverageIndex.setValue(uploadPartition, paths.get(i), coverage.getData());
			}
		}
		findingsIndex.setFindings(partition, findings, schemaIndex.getFindingsSchema());
	}
}
