package com.melnevo.index.external.update;

import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.report.ParsedReportIndex;
import com.melnevo.index.testcoverage.LineCoverageIndex;
import com.melnevo.index.testgap.AssociatedMethodTimestamp;
import com.melnevo.index.testgap.ExecutedMethodIndex;
import com.melnevo.index.testgap.MethodInfoContainer;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex.AccessKey;
import com.melnevo.index.testgap.trend.TestCoverageDeltaIndex;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.TestsToMethodsMapIndex;
import com.melnevo.index.testimpact.TestsToMethodsMapUpdater;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultFindings;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultLineCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultMultiFileRangeCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResults;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestArtifactUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Persists the results of external analysis uploads. The findings of an upload partition are stored in their own
 * partition of the findings index, whose name is the upload partition with the prefix {@value #EXTERNAL_PREFIX}.
 * Their line coverage is stored in the upload partition of the line coverage index, the methods (of the method info
 * index) that hold a covered line as tested at the upload's commit in that partition of the last tested index, the
 * covered files in the coverage delta index, and the upload's commit as the partition's last update. The methods
 * holding a line that a test of the upload covered are stored as covered by that test (in the partition) in the tests
 * to methods index (tests that the upload removed from the partition leave it), and those holding a covered line as
 * executed in the executed method index. It runs at the commit of an upload
 * that the {@link ExternalAnalysisResultsChangeRetriever} hands on, for the files the upload changed; and at a commit
 * that changed reports of the repository, parsed into the parsed report index, whose findings it stores in the
 * partition of the report (its path, with the prefix).
 */
@ASolmeRioProcessor(description = "Persists the findings and line coverage of external analysis results.")
public class ExternalAnalysisResultsPersister extends SolmeRioProcessorBase {

	/** Prefix of the findings index partitions holding the findings of upload partitions. */
	public static final String EXTERNAL_PREFIX = "external:";

	/** The change of the commit tree of the uploads, under the commit of an upload. */
	@ASolmeRioFieldParameter(parameter = ExternalAnalysisResultsChangeRetriever.COMMIT_TREE_INDEX_NAME,
			attribute = "delta", optional = true)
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

	/** The contents of the files, whose lines the line coverage names. */
	@ASolmeRioFieldParameter(parameter = TokenElementIndex.INDEX_NAME, attribute = "r-index")
	public TokenElementIndex contentIndex;

	/** The methods of the files. */
	@ASolmeRioFieldParameter(parameter = MethodInfoIndex.INDEX_NAME, attribute = "r-index")
	public MethodInfoIndex methodInfoIndex;

	/** The time each method was last tested in each partition. */
	@ASolmeRioFieldParameter(parameter = MethodLastTestedIndex.INDEX_NAME, attribute = "rw-index")
	public MethodLastTestedIndex methodLastTestedIndex;

	/** The files covered by each coverage upload. */
	@ASolmeRioFieldParameter(parameter = TestCoverageDeltaIndex.INDEX_NAME, attribute = "rw-index")
	public TestCoverageDeltaIndex coverageDeltaIndex;

	/** The commit of the last update of each partition. */
	@ASolmeRioFieldParameter(parameter = ExternalResultsPartitionLastUpdateIndex.INDEX_NAME, attribute = "rw-index")
	public ExternalResultsPartitionLastUpdateIndex lastUpdateIndex;

	/** The methods covered by each test. */
	@ASolmeRioFieldParameter(parameter = TestsToMethodsMapIndex.INDEX_NAME, attribute = "rw-index")
	public TestsToMethodsMapIndex testsToMethodsMapIndex;

	/** The methods executed, read by the test gap of projects that take this one for cross annotation. */
	@ASolmeRioFieldParameter(parameter = ExecutedMethodIndex.INDEX_NAME, attribute = "rw-index")
	public ExecutedMethodIndex executedMethodIndex;

	/** The methods of each file read in this run, with the line offsets of its content (null if it has none). */
	private final Map<String, Pair<MethodInfoContainer, LineOffsetConverter>> methodsAndLinesByPath = new HashMap<>();

	/** Returns the findings index partition that holds the findings of the given upload partition. */
	public static String makeExternalFindingsPartition(String uploadPartition) {
		return EXTERNAL_PREFIX + uploadPartition;
	}

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		ExternalAnalysisCommitInfo commitInfo = resultIndex.getCommitInfo();
		if (!uploadDelta.isEmpty() && commitInfo != null) {
			persistUpload(commitInfo.getPartition(), commitInfo.getFileDelta(), commitInfo.getCommit());
		}
		for (String report : parsedReportDelta.getAllKeysAsStrings()) {
			String partition = makeExternalFindingsPartition(report);
			findingsIndex.removeFindings(partition, findingsIndex.getFindingsInPartition(partition).extractFirstList());
			ExternalAnalysisImportInfos infos = parsedReportIndex.getValue(report);
			if (infos != null) {
				PairList<String, ArrayList<IndexFinding>> findings = new PairList<>();
				for (ExternalAnalysisImportInfoFindings info :
						infos.filterByType(ExternalAnalysisImportInfoFindings.class)) {
					findings.add(info.getUniformPath(), new ArrayList<>(info.createAnalysisResult().getData()));
				}
				findingsIndex.setFindings(partition, findings, schemaIndex.getFindingsSchema());
			}
		}
		return null;
	}

	/**
	 * Stores the findings and line coverage (with the upload's timestamp) of the files the upload changed in the
	 * partition, and the methods that the line coverage tested; the findings of the files it removed are removed.
	 */
	private void persistUpload(String uploadPartition, KeyDelta fileDelta, CommitDescriptor commit)
			throws SolmeRioException {
		String partition = makeExternalFindingsPartition(uploadPartition);
		findingsIndex.removeFindings(partition, fileDelta.getDeletedKeysAsStrings());
		List<String> paths = fileDelta.getAddedOrChangedKeysAsStrings();
		List<ExternalAnalysisResults> results = resultIndex.getAnalysisResults(uploadPartition, paths);
		PairList<String, ArrayList<IndexFinding>> findings = new PairList<>();
		PairList<String, LineCoverageInfo> coverages = new PairList<>();
		SetMap<PartitionAndTest, MethodId> testMethods = new SetMap<>();
		List<String> pathsWithoutFindings = new ArrayList<>();
		for (int i = 0; i < paths.size(); i++) {
			if (results.get(i) == null) {
				continue;
			}
			ArrayList<IndexFinding> pathFindings = new ArrayList<>();
			results.get(i).getResultsOfType(ExternalAnalysisResultFindings.class)
					.forEach(result -> pathFindings.addAll(result.getData()));
			if (!pathFindings.isEmpty()) {
				findings.add(paths.get(i), pathFindings);
			} else {
				pathsWithoutFindings.add(paths.get(i));
			}
			for (ExternalAnalysisResultLineCoverage coverage : results.get(i)
					.getResultsOfType(ExternalAnalysisResultLineCoverage.class)) {
				coverage.getData().setTimestamp(commit.getTimestamp());
				lineCoverageIndex.setValue(uploadPartition, paths.get(i), coverage.getData());
				coverages.add(paths.get(i), coverage.getData());
			}
			for (ExternalAnalysisResultMultiFileRangeCoverage coverage : results.get(i)
					.getResultsOfType(ExternalAnalysisResultMultiFileRangeCoverage.class)) {
				PartitionAndTest test = new PartitionAndTest(uploadPartition, paths.get(i));
				testMethods.addAll(test, List.of());
				for (String path : coverage.getData().getUniformPaths()) {
					for (OffsetBasedRegion region : getMethodsHoldingLines(path,
							coverage.getData().getCoveredLines(path))) {
						testMethods.add(test, MethodId.of(new MethodLocation(path, region)));
					}
				}
			}
		}
		TestsToMethodsMapUpdater.storeCoverage(testsToMethodsMapIndex, commit.getTimestamp(), testMethods,
				CollectionUtils.map(CollectionUtils.filter(fileDelta.getDeletedKeysAsStrings(),
						TestArtifactUtils::isTestArtifact), path -> new PartitionAndTest(uploadPartition, path)));
		findingsIndex.removeFindings(partition, pathsWithoutFindings);
		findingsIndex.setFindings(partition, findings, schemaIndex.getFindingsSchema());
		if (!coverages.isEmpty()) {
			storeTestedMethods(uploadPartition, commit, coverages);
			coverageDeltaIndex.setCoveredPaths(commit, uploadPartition, coverages.extractFirstList());
		}
		lastUpdateIndex.setValue(uploadPartition, commit);
	}

	/**
	 * Stores the methods whose region holds a (fully or partially) covered line as tested at the commit in the
	 * partition, and as executed. The methods marked as tested with the partition's last update (if at an earlier
	 * commit) keep that update's timestamp, as the commit becomes the partition's last update.
	 */
	private void storeTestedMethods(String partition, CommitDescriptor commit,
			PairList<String, LineCoverageInfo> coverages) throws StorageException {
		Map<AccessKey, Long> tested = new LinkedHashMap<>();
		CommitDescriptor lastUpdate = lastUpdateIndex.getValue(partition);
		if (lastUpdate != null && lastUpdate.getTimestamp() != commit.getTimestamp()) {
			for (AssociatedMethodTimestamp test : methodLastTestedIndex.getTestInfosForPartitionsAndPathPrefix(
					List.of(partition), "", Map.of(partition, lastUpdate.getTimestamp()))) {
				tested.put(new AccessKey(partition, test.getUniformPath(), test.getAssociatedRegion()),
						test.getTimestamp());
			}
		}
		List<String> executed = new ArrayList<>();
		for (int i = 0; i < coverages.size(); i++) {
			String path = coverages.getFirst(i);
			NavigableSet<Integer> covered = coverages.getSecond(i).getLines(ELineCoverage.FULLY_COVERED);
			covered.addAll(coverages.getSecond(i).getLines(ELineCoverage.PARTIALLY_COVERED));
			for (OffsetBasedRegion region : getMethodsHoldingLines(path, covered)) {
				tested.put(new AccessKey(partition, path, region), commit.getTimestamp());
				executed.add(MethodInfoIndex.makeKeyFromPathAndRegion(path, region));
			}
		}
		methodLastTestedIndex.setLastTestedTimestamps(PairList.fromMap(tested), commit.getTimestamp());
		executedMethodIndex.setExecuted(executed);
	}

	/**
	 * Returns the regions of the methods of the file whose region holds one of the (1-based) lines. The methods and
	 * lines of each file are read once a run, as the tests of a testwise upload cover the same files.
	 */
	private List<OffsetBasedRegion> getMethodsHoldingLines(String path, NavigableSet<Integer> lines)
			throws StorageException {
		if (!methodsAndLinesByPath.containsKey(path)) {
			MethodInfoContainer methods = methodInfoIndex.getValue(path);
			TokenElementInfo content = contentIndex.getValue(path);
			methodsAndLinesByPath.put(path, methods == null || content == null ? null
					: new Pair<>(methods, new LineOffsetConverter(content.getText())));
		}
		Pair<MethodInfoContainer, LineOffsetConverter> methodsAndLines = methodsAndLinesByPath.get(path);
		List<OffsetBasedRegion> result = new ArrayList<>();
		if (methodsAndLines == null) {
			return result;
		}
		LineOffsetConverter converter = methodsAndLines.getSecond();
		for (OffsetBasedRegion region : methodsAndLines.getFirst().keySet()) {
			if (!lines.subSet(converter.getLine(region.getStart()), true, converter.getLine(region.getEnd()), true)
					.isEmpty()) {
				result.add(region);
			}
		}
		return result;
	}
}
