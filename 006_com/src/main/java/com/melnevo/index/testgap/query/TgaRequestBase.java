/*
 * Holds the state shared by every test gap request (coverage options, baseline timestamp, end
 * commit, project id and storage layer) and runs the common pipeline. It opens the project indexes
 * at the end commit, builds a cross annotator from other projects, lets the subclass create its
 * data retriever, then fetches, aggregates BW objects and assesses. Subclasses supply only the
 * retriever and the message prefix. All fields are final and set once, and each fetch reopens the
 * indexes.
 */
package com.melnevo.index.testgap.query;

import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.testgap.ExecutedMethodIndex;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.index.testgap.TgaDataRetrieverIndexes;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.TgaAbapBwAggregator;
import com.melnevo.index.testgap.assessment.TgaAssessor;
import com.melnevo.service.testgap.index.CrossAnnotator;
import com.melnevo.index.testgap.index.ITgaDataRetriever;
import com.melnevo.index.testgap.index.UnassessedTestGapData;

import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.factory.IFactory;

/** Abstract base implementation for test gap requests. */
public abstract class TgaRequestBase implements ITgaRequest {

	/** Used to aggregate NetWeaver-BW Objects. */
	private static final TgaAbapBwAggregator BW_AGGREGATOR = new TgaAbapBwAggregator();

	/** The sources that are considered for this request. */
	protected final CoverageSourceOptionsBase coverageSourceOptions;

	/** The baseline timestamp for this request. */
	protected final long baseline;

	/** The end commit for this request. */
	protected final CommitDescriptor endCommit;

	/** The storage layer of the Melnevo instance. */
	protected final StorageLayer storageLayer;

	/** The project id of the project for which the data should be retrieved. */
	protected final String projectId;

	/**
	 * Constructor.
	 *
	 * @param coverageSourceOptions The test coverage and method change sources which
	 *                              should be used to determine test coverage for tested code.
	 */
	protected TgaRequestBase(CoverageSourceOptionsBase coverageSourceOptions, long baseline,
							 CommitDescriptor endCommit, String projectId, StorageLayer storageLayer) {
		this.coverageSourceOptions = coverageSourceOptions;
		this.baseline = baseline;
		this.endCommit = endCommit;
		this.projectId = projectId;
		this.storageLayer = storageLayer;
	}

	@Override
	public long getBaselineTimestamp() {
		return baseline;
	}

	@Override
	public CommitDescriptor getIndexAccessCommit() {
		return endCommit;
	}

	@Override
	public TgaAssessor createAssessor() {
		// Each call builds a new assessor from the baseline and the two flags of the coverage
		// options.
		return new TgaAssessor(getBaselineTimestamp(), coverageSourceOptions.isExecutionOnly(),
				coverageSourceOptions.isChurn());
	}

	/** Creates the data retriever from the given indexes and cross annotator. */
	protected abstract ITgaDataRetriever createDataRetriever(TgaDataRetrieverIndexes dataRetrieverIndexes,
															 CrossAnnotator crossAnnotator) throws StorageException;

	@Override
	public UnassessedTestGapData fetchUnassessedData() throws StorageException {
		// Calls the private no-argument overload, which opens the indexes and then defers to the
		// subclass's two-argument createDataRetriever.
		ITgaDataRetriever retriever = createDataRetriever();
		UnassessedTestGapData unaggregatedData = retriever.fetchData();
		// The raw retriever data passes through the one static aggregator before it is returned,
		// so both fetch methods see aggregated BW objects.
		return BW_AGGREGATOR.aggregateBwObjects(unaggregatedData);
	}

	@Override
	public AssessedTgaData fetchAndAssessData() throws StorageException {
		// Fetches again on every call; nothing is cached between fetchUnassessedData and this
		// method.
		return createAssessor().assess(fetchUnassessedData());
	}

	/**
	 * Creates the data retriever for this request.
	 */
	private ITgaDataRetriever createDataRetriever() throws StorageException {
		SchemaAwareStorageSystem projectStorageSystem = storageLayer.openProjectStorageSystem(projectId);

		// One read access, built from the end commit, is shared by all indexes opened below, so
		// they all reflect the same branch and point in time.
		HistoryAccessOption readAccess = createReadAccess();

		MethodInfoIndex methodInfoIndex = projectStorageSystem.openProjectIndex(MethodInfoIndex.class, readAccess);
		MethodLastTestedIndex methodLastTestedIndex = projectStorageSystem.openProjectIndex(
				MethodLastTestedIndex.class, readAccess);
		ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex = projectStorageSystem.openProjectIndex(
				ExternalResultsPartitionLastUpdateIndex.class, readAccess);
		MethodIssueIndex methodIssueIndex = projectStorageSystem.openProjectIndex(MethodIssueIndex.class, readAccess);
		ContainerIndex containerIndex = projectStorageSystem.openProjectIndex(ContainerIndex.class, "dir",
				readAccess);
		MetricsToArchitectureMetricsMappingIndex architectureMappingIndex = projectStorageSystem
				.openProjectIndex(MetricsToArchitectureMetricsMappingIndex.class, readAccess);

		// The cross annotator is built from other projects' indexes and does not use the read
		// access created above.
		CrossAnnotator crossAnnotator = createCrossAnnotator();

		ExtendedResourceTypeIndex extendedResourceTypeIndex = projectStorageSystem
				.openProjectIndex(ExtendedResourceTypeIndex.class, readAccess);

		// The bundled indexes and the cross annotator go to the subclass, which picks the
		// retriever class and its filter: a file list, a prefix, or none.
		return createDataRetriever(new TgaDataRetrieverIndexes(methodIssueIndex,
				methodInfoIndex, methodLastTestedIndex, partitionLastUpdateIndex,
				extendedResourceTypeIndex, architectureMappingIndex, containerIndex), crossAnnotator);

	}

	/** Creates the read access for this request. */
	private HistoryAccessOption createReadAccess() {
		CommitDescriptor commit = getIndexAccessCommit();
		// Example: an end commit on branch b at timestamp 1000 gives a read access on b at 1000,
		// which getPartitions also uses.
		return HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp());
	}

	/** Creates the cross annotator for this data retriever. */
	private CrossAnnotator createCrossAnnotator() throws StorageException {
		// Project patterns from the coverage options are resolved against the global project
		// index. The indexes of those projects are then loaded, and extractSecondList keeps the
		// ExecutedMethodIndex side of the result.
		ProjectIndex projectIndex = storageLayer.openGlobalStorageSystem()
				.openGlobalIndex(ProjectIndex.class, null);
		Collection<String> crossAnnotationProjects = coverageSourceOptions
				.getCrossAnnotationProjects(projectIndex);
		List<ExecutedMethodIndex> crossAnnotationIndexes = TgaRequestUtils.getCrossAnnotationIndexes(
				crossAnnotationProjects, ExecutedMethodIndex.class, storageLayer).extractSecondList();

		// Opens the current project's storage system again and passes it to the overridable hook
		// below.
		return createCrossAnnotator(crossAnnotationIndexes, storageLayer.openProjectStorageSystem(projectId));
	}

	/** Creates the cross annotator for this data retriever. */
	protected CrossAnnotator createCrossAnnotator(List<ExecutedMethodIndex> crossAnnotationIndexes,
												  SchemaAwareStorageSystem projectStorageSystem) {
		// Subclasses can override this hook; the default builds an annotator for requests not tied
		// to an issue.
		return CrossAnnotator.createForNonIssueRequest(crossAnnotationIndexes, projectStorageSystem);
	}

	@Override
	public boolean isExecutionOnly() {
		return coverageSourceOptions.isExecutionOnly();
	}

	@Override
	public boolean isChurn() {
		return coverageSourceOptions.isChurn();
	}

	@Override
	public List<String> getPartitions() throws StorageException {
		// Opens the same index with the same read access as createDataRetriever, so the partitions
		// reported here match those handed to the retriever.
		MethodLastTestedIndex methodLastTestedIndex = storageLayer.openProjectStorageSystem(projectId)
				.openProjectIndex(MethodLastTestedIndex.class, createReadAccess());
		return coverageSourceOptions.getPartitions(methodLastTestedIndex);
	}

	@Override
	public Collection<String> getCrossAnnotationProjects() throws StorageException {
		// Resolved the same way as in createCrossAnnotator, so the reported project list matches
		// the one used for annotation.
		ProjectIndex projectIndex = storageLayer.openGlobalStorageSystem()
				.openGlobalIndex(ProjectIndex.class, null);
		return coverageSourceOptions.getCrossAnnotationProjects(projectIndex);
	}

	/** Creates a factory for opening the commit descriptor index of the given project. */
	protected static IFactory<CommitDescriptorIndex, StorageException> getCommitDescriptorFactory(
			SchemaAwareStorageSystem projectStorageSystem) {
		// The lambda opens the commit descriptor index only when create() is called, and it opens
		// the index anew on every call.
		return () -> projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null);
	}

	/** Loads the default branch name for the current project. */
	protected static String getDefaultBranchName(SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		// Unlike the factory alone, this opens the index immediately and can throw
		// StorageException.
		return getCommitDescriptorFactory(projectStorageSystem).create().getDefaultBranchName();
	}

	/** Returns the common prefix of user-visible messages describing the request. */
	protected abstract String getTgaRequestPrefix();

	@Override
	public String toString() {
		// Example: prefix, baseline date, "now" for a head end commit, branch 'b', then a new line
		// with the coverage options text, such as "Coverage is considered from all partitions."
		return getTgaRequestPrefix() + " between " + DateUtils.getUiFormattedDateString(baseline)
				+ " and " + endCommitToString() + " on branch '" + endCommit.getBranchName() + "'.\n"
				+ coverageSourceOptions.toString();
	}

	/** Returns the end commit as text. */
	private String endCommitToString() {
		if (endCommit.isHeadCommit()) {
			return "now";
		}
		return DateUtils.getUiFormattedDateString(endCommit.getTimestamp());
	}

}
