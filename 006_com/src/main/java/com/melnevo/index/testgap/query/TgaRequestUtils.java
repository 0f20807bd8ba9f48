package com.melnevo.index.testgap.query;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.repository.FirstLastCommit;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndexCache;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Utility class that contains some static helper methods for doing standard tasks related to TGA as easy as possible.
 *
 * @see TgaSingleIssueRequest for a more standard TGA request approach that also calculates the (new) coverage
 */
public class TgaRequestUtils {


	/**
	 * Opens the project indexes of the given index class for the passed projects (after resolving project aliases).
	 *
	 * @return The opened indexes, paired with the resolved project names.
	 */
	public static <T extends IProjectIndex> PairList<String, T> getCrossAnnotationIndexes(
			Collection<String> projectNames, Class<T> indexClass, StorageLayer storageLayer) throws StorageException {

		// One global project index serves alias resolution for every name in the loop.
		ProjectIndex projectIndex = storageLayer.openGlobalStorageSystem()
				.openGlobalIndex(ProjectIndex.class, null);
		PairList<String, T> indexList = new PairList<>();
		for (String projectName : projectNames) {
			// Aliases are resolved before the storage system is opened, so each pair holds the
			// resolved name rather than the one passed in. Two aliases of the same project give
			// two entries with the same name.
			projectName = projectIndex.resolveAlias(projectName);
			indexList.add(projectName,
					storageLayer.openProjectStorageSystem(projectName).openProjectIndex(indexClass, null));
		}

		return indexList;
	}

	/**
	 * Creates an issue-to-commit-mapping index cache and preloads it with the given issue IDs.
	 *
	 * @param serviceInfo The HTTP query service info
	 * @param issueIds    The issue IDs to preload the cache for
	 * @return The preloaded cache
	 * @throws StorageException failed to read from the storage
	 */
	public static RepositoryCommitIssueMappingIndexCache createAndPreloadIssueMappingCache(
			ISolmeRioServiceInfo serviceInfo, List<String> issueIds) throws StorageException {
		RepositoryCommitIssueMappingIndex mappingIndex = serviceInfo.getProjectStorageSystem()
				.openProjectIndex(RepositoryCommitIssueMappingIndex.class, null);

		// The cache preloads the given issue IDs when it is constructed.
		return new RepositoryCommitIssueMappingIndexCache(mappingIndex, issueIds);
	}

	/**
	 * Calculates the test gap ratio of all affected methods for the given issue Id.
	 */
	public static Optional<Double> calculateTestGapRatioForIssue(String issueId, StorageLayer storageLayer, String projectId) throws StorageException {
		SchemaAwareStorageSystem projectStorageSystem = storageLayer.openProjectStorageSystem(projectId);
		RepositoryCommitIssueMappingIndex mappingIndex = projectStorageSystem.openProjectIndex(RepositoryCommitIssueMappingIndex.class, null);
		Optional<FirstLastCommit> firstLastCommit = mappingIndex.getFirstAndLastCommitForIssue(issueId);

		// An issue with no mapped commits yields empty instead of a ratio of zero, so callers can
		// tell "no data" apart from "fully untested".
		if (!firstLastCommit.isPresent()) {
			return Optional.empty();
		}

		IssueCoverageSourceOptions coverageSourceOptions = new IssueCoverageSourceOptions(Collections.emptyList(), Collections.emptyList(), true, true, null);
		// The request is limited to the range between the first and last commit mapped to the
		// issue.
		TgaSingleIssueRequest singleIssueRequest = TgaSingleIssueRequest
				.createFromIssueCoverageSourceOptions(issueId, coverageSourceOptions, projectId, storageLayer, firstLastCommit.get());
		AssessedTgaData assessedData = singleIssueRequest.fetchAndAssessData();
		// The ratio is computed from the count of methods in each test gap state.
		CounterSet<ETestGapState> states = TgaAggregationUtils.countStates(assessedData);

		return Optional.of(TgaAggregationUtils.calculateRatio(false, states));
	}
}
