package com.melnevo.index.external.input;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLineCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoMultiFileRangeCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestArtifactUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Converts test-wise coverage reports to line coverage reports. */
class TestWiseToLineCoverageIntegrator {

	private final ExternalAnalysisImportSessionIndex sessionIndex;
	private final PathCorrector pathCorrector;

	public TestWiseToLineCoverageIntegrator(ExternalAnalysisImportSessionIndex sessionIndex,
			PathCorrector pathCorrector) {
		this.sessionIndex = sessionIndex;
		this.pathCorrector = pathCorrector;
	}

	/**
	 * Takes all {@link ExternalAnalysisImportInfoMultiFileRangeCoverage} infos stored with the provided test artifacts
	 * in the session index and creates line-wise coverage infos for them.
	 */
	public void processTestWiseCoverage(Set<ImportInfoPath> paths, ExternalAnalysisSessionInfo session)
			throws StorageException, AssertionError {
		// Unlike raw reports, test artifact paths stay in the caller's set. The filtered copy also
		// lets the loop below add to the set while iterating.
		Set<ImportInfoPath> testArtifactPaths = CollectionUtils.filterToSet(paths,
				path -> TestArtifactUtils.isTestArtifact(path.getOriginalPath()));
		// Without test artifacts there is nothing to convert, and the session index is not
		// touched.
		if (testArtifactPaths.isEmpty()) {
			return;
		}
		Map<String, ExternalAnalysisImportInfos> importInfosByOriginalPath = sessionIndex.getImportInfos(session,
				CollectionUtils.map(testArtifactPaths, ImportInfoPath::getOriginalPath));

		// The new infos are collected first and stored in the session index after the iteration.
		List<ExternalAnalysisImportInfos> newImportInfos = new ArrayList<>();
		for (ImportInfoPath testArtifactPath : testArtifactPaths) {
			ExternalAnalysisImportInfos importInfos = importInfosByOriginalPath.get(testArtifactPath.getOriginalPath());
			// Each test artifact must already have stored import infos in this session.
			CCSMAssert.isNotNull(importInfos, "No import info found for " + testArtifactPath.getOriginalPath());
			for (ExternalAnalysisImportInfoMultiFileRangeCoverage testwiseInfo : importInfos
					.filterByType(ExternalAnalysisImportInfoMultiFileRangeCoverage.class)) {
				// The conversion adds the covered files' corrected paths to the caller's set as a
				// side effect.
				newImportInfos.add(convertTestWiseCoverageToLineCoverage(testwiseInfo, paths));
			}
		}
		// All new infos are stored in one batch, so a failing assertion leaves the session index
		// unchanged.
		sessionIndex.insertAndMergeImportInfos(session, newImportInfos);
	}

	/**
	 * Takes a {@link ExternalAnalysisImportInfoMultiFileRangeCoverage} and turns it into
	 * {@link ExternalAnalysisImportInfoLineCoverage}s, one for each file. The corrected paths of these files are added
	 * to the given paths to update.
	 */
	private ExternalAnalysisImportInfos convertTestWiseCoverageToLineCoverage(
			ExternalAnalysisImportInfoMultiFileRangeCoverage testwiseInfo, Set<ImportInfoPath> pathsToUpdate) {
		// The keys are the paths as written in the coverage data, not corrected ones.
		Map<String, LineCoverageInfo> lineCoverageByOriginalPath = testwiseInfo.convertToLineCoverageInfos();
		ExternalAnalysisImportInfos newInfo = new ExternalAnalysisImportInfos();
		for (String originalPath : lineCoverageByOriginalPath.keySet()) {
			// The new infos stay keyed by the original path; only the set of paths to update
			// receives corrected paths.
			newInfo.addInfo(new ExternalAnalysisImportInfoLineCoverage(originalPath,
					lineCoverageByOriginalPath.get(originalPath)));
		}
		pathsToUpdate.addAll(pathCorrector.correctPaths(lineCoverageByOriginalPath.keySet()));
		return newInfo;
	}
}
