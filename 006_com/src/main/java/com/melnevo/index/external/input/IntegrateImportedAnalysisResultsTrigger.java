/*
 * Integrates a closed external-analysis upload session into the external analysis result index at
 * a freshly chosen commit. `execute` finds a free timestamp for the upload and opens read indexes
 * at that commit. It also opens a result index whose writes are captured by a `RecordingStore`.
 * The session's report paths are then processed in batches, each import info becoming results
 * whose locations are adjusted to the indexed file content. Afterwards, partition entries not
 * written in this session are deleted, commit info carrying the recorded key delta is stored, and
 * test executions are written. Finally the session is deleted, the addition is completed and a
 * processing status is recorded.
 */
package com.melnevo.index.external.input;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;
import com.melnevo.index.external.tools.ExternalUploadIndexModifier;
import com.melnevo.index.external.update.ExternalAnalysisResultsChangeRetriever;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.simulink.content.SimulinkFileSynchronizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.StatementPathElement;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.analysis.IndexFindingUtils;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.run.worker.RecordingStore;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ExternalDependencyInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoIssues;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoMetricSchemaChange;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoProcessStepInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoTestExecution;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResult;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultLineCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultTestExecution;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResults;
import org.solmerio.engine.sourcecode.coverage.TestArtifactUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Trigger that integrates external analysis results that were uploaded in a session, into the external analysis result
 * index.
 */
public class IntegrateImportedAnalysisResultsTrigger extends PrivilegedTriggerBase {

	/** Time offset used to separate an upload from another upload at the same commit. */
	private static final int UPLOAD_TO_OTHER_UPLOAD_OFFSET = 1;

	/**
	 * The maximum number of files we process at once. Larger number mean higher memory usage.
	 */
	public static final int MAX_BATCH_SIZE = 200;
	/**
	 * Estimated memory factor for batch sizing: megabytes of the largest report in the session are
	 * multiplied by this, then divided by 2048 to get files per batch. For example, a 100 MB
	 * report gives 100 * 100 / 2048 = 4 files per batch.
	 */
	private static final int REPORT_BLOW_UP = 100;
	/**
	 * Produces 128-bit keys for the location adjuster cache, so one short key stands for a path
	 * plus two full file texts.
	 */
	private static final HashFunction CACHE_KEY_HASH_FUNCTION = Hashing.goodFastHash(128);

	/** Index of session data. */
	private ExternalAnalysisImportSessionIndex sessionIndex;

	/** Index of tokens & line offsets of analyzed files. */
	private TokenElementIndex contentIndex;

	/**
	 * Read at the plain write commit; maps Simulink block IDs to uniform paths when qualified-name
	 * finding locations are corrected.
	 */
	private SimulinkModelInfoIndex simulinkModelInfoIndex;

	/**
	 * Read at the plain write commit; architecture artifact paths must have an entry here before
	 * metrics are attached to them.
	 */
	private MetricDirectoryIndex metricsDirectoryIndex;

	/**
	 * Maps the session's uniform paths to corrected paths known to the content index; the same
	 * instance is shared by the report integrator and the test-wise coverage integrator.
	 */
	private PathCorrector pathCorrector;

	/** Index of external analysis results. */
	private ExternalAnalysisResultIndex resultIndex;

	/** A store that records all changes made to the {@link #resultIndex}. */
	private RecordingStore resultRecorder;

	/** All paths for which results were written. */
	private final Set<String> writtenCorrectedPaths = new HashSet<>();

	/** Whether line coverage was written for a file. */
	private boolean wroteCoverage = false;

	/** The test executions written, by the uniform path of their test. */
	private final PairList<UniformPath, TestExecution> writtenTestExecutions = new PairList<>();

	/** The messages from the integration */
	private final List<String> messages = new ArrayList<>();

	/**
	 * Both integrators are built in `createIndexes` and run on each batch of paths before the
	 * batch's import infos are read.
	 */
	private ReportIntegrator reportIntegrator;
	private TestWiseToLineCoverageIntegrator testWiseCoverageIntegrator;
	/**
	 * Holds at most 5000 adjusters, keyed by a hash of path, imported content and indexed content,
	 * so repeated import infos for the same file and texts reuse one adjuster.
	 */
	private final Cache<HashCode, LocationAdjuster> locationAdjusterCache = CacheBuilder.newBuilder().maximumSize(5000).build();

	/**
	 * Order matters: the upload commit is chosen before the `try` so that the failure branch can
	 * still store a status for it. The session is processed and deleted under a lock before the
	 * addition is completed and follow-up work is scheduled.
	 */
	@Override
	public void execute() throws StorageException {
		// This storage system holds the status, session and commit descriptor indexes and is used
		// to detect existing uploads; result writes go through the modifier's storage system
		// instead.
		SchemaAwareStorageSystem projectStorageSystem = IndexUtils.openRawProjectStorageSystem(storageLayer, jobDescriptor.getProjectName());

		ExternalAnalysisStatusIndex statusIndex = projectStorageSystem.openProjectIndex(ExternalAnalysisStatusIndex.class, null);

		sessionIndex = projectStorageSystem.openProjectIndex(ExternalAnalysisImportSessionIndex.class, null);

		ExternalAnalysisSessionInfo session = getSession();

		// The plain write commit is where the upload becomes visible; indexes like file content
		// are read at its timestamp.
		CommitDescriptor plainWriteCommit = createUploadCommit(session, projectStorageSystem);
		getLogger().info("Using write commit: " + plainWriteCommit);

		try {
			IStorageSystem rawProjectStorageSystem = storageLayer.openRawProjectStorageSystem(jobDescriptor.getProjectName());
			ExternalUploadIndexModifier<ExternalAnalysisCommitInfo> modifier = new ExternalUploadIndexModifier<>(rawProjectStorageSystem,
					storageLayer.getStorageCacheProvider().getCacheProvider(jobDescriptor.getProjectName()), InMemoryStore::new,
					"external-analysis-results", ExternalAnalysisResultIndex.class);
			// Preparing the addition yields the artificial write commit at which the result index
			// is written inside the modification storage system.
			ExternalUploadIndexModifier.AdditionInfo additionInfo = modifier.prepareForAddition(plainWriteCommit);

			SchemaAwareStorageSystem globalStorageSystem = storageLayer.openGlobalStorageSystem();

			// Read indexes see the plain write commit, while the result index writes at the
			// artificial commit, both through the modifier's storage system.
			createIndexes(modifier.getModificationStorageSystem(), globalStorageSystem, plainWriteCommit, additionInfo.getArtificialWriteCommit());

			// Locking on the class object lets only one trigger instance in this JVM process and
			// delete a session at a time. The `finally` removes the session whether or not
			// processing succeeded.
			synchronized (ExternalAnalysisImportSessionIndex.class) {
				try {
					processSession(session, additionInfo.getArtificialWriteCommit());
					storeTestExecutionsAndCoveragePartition(projectStorageSystem, session, plainWriteCommit);
				} finally {
					sessionIndex.deleteSession(session.getSessionId());
				}
			}

			// The change retriever is scheduled only when the modifier did not schedule a
			// rollback.
			modifier.completeAddition(additionInfo);
			if (!modifier.scheduleRollbackIfNeeded(jobDescriptor.getProjectName(), storageLayer)) {
				scheduleExternalAnalysisResultsChangeRetriever();
			}

			storeProcessingStatus(true, session, plainWriteCommit, statusIndex);
		} catch (Throwable t) {
			messages.add("Fatal: " + t.getMessage());
			storeProcessingStatus(false, session, plainWriteCommit, statusIndex);
			throw t;
		}
	}

	/**
	 * Looks up the status by the session's original commit. If there is none, a new status is
	 * created at the actual upload commit. If the upload was moved to another timestamp, the old
	 * entry is removed and re-keyed to the actual commit before the update. In every case, one
	 * STORED step with all collected messages is appended.
	 */
	private void storeProcessingStatus(boolean success, ExternalAnalysisSessionInfo session, CommitDescriptor actualCommit,
			ExternalAnalysisStatusIndex statusIndex) throws StorageException {
		ExternalAnalysisStatusInfo status = statusIndex.getStatus(session.getCommit());

		if (status == null) {
			status = new ExternalAnalysisStatusInfo(actualCommit, true);
		} else if (!session.getCommit().equals(actualCommit)) {
			statusIndex.removeStatus(status);
			status.setCommit(actualCommit);
		}

		ExternalAnalysisProcessingStepInfo step = new ExternalAnalysisProcessingStepInfo(EExternalAnalysisProcessingStatus.STORED, success);
		step.addMessages(messages);

		status.addProcessingStep(step);
		statusIndex.updateStatus(status);
	}

	/** Create the commit to which upload results are stored. */
	private CommitDescriptor createUploadCommit(ExternalAnalysisSessionInfo session, SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		// Chooses a timestamp on the scheduling commit's branch that no earlier upload uses.
		CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null);

		CommitDescriptor uploadCommit = jobDescriptor.getSchedulingCommit();
		long timeOffset = 0;
		// When the session asks to move the upload, the base becomes the first actual commit at or
		// before the scheduling commit, and the first try is 20 past it. If that lookup finds
		// nothing, the scheduling commit itself stays the base.
		if (session.shouldMoveUploadToLastCommit()) {
			uploadCommit = commitDescriptorIndex.getFirstActualCommitBeforeOrAt(uploadCommit, 0).orElse(uploadCommit);
			timeOffset = 20;
		}

		// If the base timestamp already holds an upload, the offset is reset to 1, which also
		// overrides the 20 from a moved upload.
		if (hasUploadAtCommit(projectStorageSystem, uploadCommit)) {
			timeOffset = UPLOAD_TO_OTHER_UPLOAD_OFFSET;
		}
		CommitDescriptor result;
		// Steps forward one time unit until a free timestamp is found. For example, with uploads
		// at T and T+1 and no move, the first check sets the offset to 1; T+1 is taken, so the
		// result is T+2.
		do {
			result = new CommitDescriptor(uploadCommit.getBranchName(), uploadCommit.getTimestamp() + timeOffset);
			timeOffset += UPLOAD_TO_OTHER_UPLOAD_OFFSET;
		} while (hasUploadAtCommit(projectStorageSystem, result));
		return result;
	}

	/**
	 * Reads the result index at the given timestamp; the timestamp counts as taken only when the
	 * visible commit info has exactly that timestamp, not an earlier one.
	 */
	private static boolean hasUploadAtCommit(SchemaAwareStorageSystem projectStorageSystem, CommitDescriptor uploadCommit)
			throws StorageException {
		HistoryAccessOption historyAccess = HistoryAccessOption.readTimestamp(uploadCommit.getBranchName(), uploadCommit.getTimestamp());
		ExternalAnalysisResultIndex externalAnalysisIndex = projectStorageSystem.openProjectIndex(ExternalAnalysisResultIndex.class,
				historyAccess);
		ExternalAnalysisCommitInfo commitInfo = externalAnalysisIndex.getCommitInfo();
		return commitInfo != null && uploadCommit.getTimestamp() == commitInfo.getTimestamp();
	}

	/**
	 * Deletion of stale keys must follow all batches, because `writtenCorrectedPaths` is filled
	 * across batches. The delta is taken after that deletion, so it includes both written and
	 * removed keys.
	 */
	private void processSession(ExternalAnalysisSessionInfo session, CommitDescriptor artificialWriteCommit) throws StorageException {
		List<String> reportPaths = sessionIndex.getUniformPathsInSession(session);

		int batchSize = getBatchSizeForSession(session);
		for (int start = 0; start < reportPaths.size(); start += batchSize) {
			// A view of at most `batchSize` consecutive paths; the last chunk may be shorter.
			List<String> pathChunk = reportPaths.subList(start, Math.min(start + batchSize, reportPaths.size()));
			importForPaths(session, pathChunk);
		}

		deleteNonUpdatedKeys(session);

		resultIndex.setCommitInfo(new ExternalAnalysisCommitInfo(artificialWriteCommit, session,
				stripPartitionPrefix(resultRecorder.obtainDelta(), session)));
	}

	/**
	 * Stores the written test executions in the test execution index at the upload's commit (each after the last
	 * execution of its test in the partition), handing on their changes at that commit, and records the session's
	 * partition as one with test coverage if line coverage was written.
	 */
	private void storeTestExecutionsAndCoveragePartition(SchemaAwareStorageSystem projectStorageSystem,
			ExternalAnalysisSessionInfo session, CommitDescriptor commit) throws StorageException {
		// `wroteCoverage` is set while results are built, so the partition is recorded only when
		// at least one line coverage result was produced.
		if (wroteCoverage) {
			projectStorageSystem.openProjectIndex(ExternalAnalysisPartitionIndex.class, null)
					.addCoveragePartition(session.getPartition());
		}
		if (writtenTestExecutions.isEmpty()) {
			return;
		}
		// The changes are handed on, so that the triggers consuming the test executions' deltas run at the commit.
		projectStorageSystem.getSchema().setDecorator(store -> {
			RecordingStore recorder = new RecordingStore(store);
			handOnChanges(TestExecutionIndex.INDEX_NAME, recorder);
			return recorder;
		});
		TestExecutionIndex testExecutionIndex = projectStorageSystem.openProjectIndex(TestExecutionIndex.class,
				HistoryAccessOption.readHeadWriteTimestamp(commit.getBranchName(), commit.getTimestamp()));
		projectStorageSystem.getSchema().setDecorator(null);
		// The upload commit is passed to the output commit consumer before the test executions are
		// written.
		outputCommitConsumer.accept(commit);
		PairList<UniformPath, TestExecutionWithPartition> executions = new PairList<>();
		// Each written execution is stored with the session's partition, the upload timestamp and
		// the last tested timestamp of its test path, read from the index before this write.
		for (int i = 0; i < writtenTestExecutions.size(); i++) {
			UniformPath testPath = writtenTestExecutions.getFirst(i);
			executions.add(testPath, new TestExecutionWithPartition(writtenTestExecutions.getSecond(i),
					session.getPartition(), commit.getTimestamp(),
					testExecutionIndex.getLastTestedTimestampForPath(session.getPartition(), testPath)));
		}
		testExecutionIndex.setTestsForUniformPaths(executions);
	}

	/**
	 * A non-positive maximum report size means it is unknown and gives the full batch of 200.
	 * Otherwise the estimate is clamped to between 1 and 200; for example, a 5 GB report gives
	 * 5120 * 100 / 2048 = 250, which is clamped to 200.
	 */
	private static int getBatchSizeForSession(ExternalAnalysisSessionInfo session) {
		if (session.getMaxReportSize() <= 0) {
			return MAX_BATCH_SIZE;
		}
		// Integer division truncates the report size to whole megabytes before it is scaled.
		long neededMemory = session.getMaxReportSize() / 1048576 * REPORT_BLOW_UP;
		int batchSize = (int) (neededMemory / 2048);
		return Math.max(Math.min(MAX_BATCH_SIZE, batchSize), 1);
	}

	/**
	 * The retriever is scheduled by its simple class name for this trigger's project.
	 */
	private void scheduleExternalAnalysisResultsChangeRetriever() throws StorageException {
		SchedulerCommunicator.scheduleExternallyStartedTrigger(storageLayer, jobDescriptor.getProjectName(),
				ExternalAnalysisResultsChangeRetriever.class.getSimpleName());
	}

	private static KeyDelta stripPartitionPrefix(KeyDelta delta, ExternalAnalysisSessionInfo session) {
		String partition = session.getPartition();
		return stripPartitionPrefix(delta, partition);
	}

	/** Remove the partition prefix from the given key delta. */
	public static KeyDelta stripPartitionPrefix(KeyDelta delta, String partition) {
		String prefix = ExternalAnalysisResultIndex.makePathKey(partition, "");
		return new KeyDelta(stripPrefix(delta.getAddedOrChangedKeysAsStrings(), prefix), stripPrefix(delta.getDeletedKeysAsStrings(), prefix));
	}

	private static Collection<StorageKey> stripPrefix(List<String> keys, String prefix) {
		return CollectionUtils.map(keys, key -> new StorageKey(StringUtils.stripPrefix(key, prefix)));
	}

	/**
	 * Every read index is opened at the plain write commit's timestamp from the modifier's storage
	 * system. The result index is opened last, through its own decorator.
	 */
	private void createIndexes(SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem,
			CommitDescriptor plainWriteCommit, ParentedCommitDescriptor artificialWriteCommit) throws StorageException {
		HistoryAccessOption historyAccess = HistoryAccessOption.readTimestamp(plainWriteCommit.getBranchName(), plainWriteCommit.getTimestamp());
		contentIndex = projectStorageSystem.openProjectIndex(TokenElementIndex.class, "content", historyAccess);
		simulinkModelInfoIndex = projectStorageSystem.openProjectIndex(SimulinkModelInfoIndex.class, historyAccess);
		metricsDirectoryIndex = projectStorageSystem.openProjectIndex(MetricDirectoryIndex.class, "metrics-dir", historyAccess);
		PathLookupIndex pathLookupIndex = projectStorageSystem.openProjectIndex(PathLookupIndex.class, historyAccess);
		// The path corrector receives every key of the content index as the set of known paths.
		pathCorrector = new PathCorrector(pathLookupIndex, getLogger(), contentIndex.getAllKeys());
		reportIntegrator = createReportIntegrator(projectStorageSystem, globalStorageSystem, historyAccess, pathLookupIndex);
		// The test-wise coverage integrator reads from the session index and shares the path
		// corrector with the report integrator.
		testWiseCoverageIntegrator = new TestWiseToLineCoverageIntegrator(sessionIndex, pathCorrector);

		createResultIndex(projectStorageSystem, artificialWriteCommit);

	}

	private ReportIntegrator createReportIntegrator(SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem, HistoryAccessOption historyAccess, PathLookupIndex pathLookupIndex)
			throws StorageException {
		BinaryElementIndex binaryElementIndex = projectStorageSystem.openProjectIndex(BinaryElementIndex.class, historyAccess);
		TypeIndex typeIndex = projectStorageSystem.openProjectIndex(TypeIndex.class, historyAccess);
		ExternalFindingsGroupDescriptionIndex externalFindingsGroupDescriptionIndex = globalStorageSystem
				.openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class, null);
		return new ReportIntegrator(sessionIndex, pathLookupIndex, typeIndex, externalFindingsGroupDescriptionIndex, contentIndex,
				binaryElementIndex, getLogger(), pathCorrector);
	}

	/**
	 * The decorator stores the recorder in `resultRecorder`, so every write to the result index is
	 * recorded for the delta stored with the commit info. It is reset to `null` once the index is
	 * open, so no other index is recorded.
	 */
	private void createResultIndex(SchemaAwareStorageSystem projectStorageSystem, ParentedCommitDescriptor artificialWriteCommit)
			throws StorageException {
		projectStorageSystem.getSchema().setDecorator(s -> {
			resultRecorder = new RecordingStore(s);
			return resultRecorder;
		});

		HistoryAccessOption historyAccess = HistoryAccessOption.readHeadWriteTimestamp(artificialWriteCommit.getBranchName(),
				artificialWriteCommit.getTimestamp());
		CommitDescriptor parentCommit = artificialWriteCommit.getFirstParentCommit();
		// When the artificial commit has a parent, history is read explicitly from that parent
		// commit rather than from the branch head.
		if (parentCommit != null) {
			historyAccess.setExplicitParentCommit(parentCommit.getBranchName(), parentCommit.getTimestamp());
		}

		resultIndex = projectStorageSystem.openProjectIndex(ExternalAnalysisResultIndex.class, historyAccess);
		projectStorageSystem.getSchema().setDecorator(null);
	}

	/**
	 * Maps the scheduling commit to a session ID and fails via assertions when the ID or session
	 * is missing or the session is still open.
	 */
	private ExternalAnalysisSessionInfo getSession() throws StorageException {
		CommitDescriptor schedulingCommit = jobDescriptor.getSchedulingCommit();
		String sessionId = sessionIndex.getSessionIdByCommit(schedulingCommit);
		CCSMAssert.isNotNull(sessionId, "Could not find session ID for commit " + schedulingCommit);
		ExternalAnalysisSessionInfo session = sessionIndex.getSessionInfo(sessionId)
				.orElseThrow(() -> new AssertionError("Could not find session for id " + sessionId));
		CCSMAssert.isTrue(!session.isOpen(), "Session " + sessionId + " not committed!");
		return session;
	}

	/** Import new external analysis results for the given paths. */
	private void importForPaths(ExternalAnalysisSessionInfo session, List<String> uniformPaths) throws StorageException {
		// Paths are corrected once per batch. Import infos are looked up by original path, while
		// content and result keys use the corrected path.
		Set<ImportInfoPath> paths = pathCorrector.correctPaths(uniformPaths);
		reportIntegrator.processReports(paths, session);
		testWiseCoverageIntegrator.processTestWiseCoverage(paths, session);

		Map<String, ExternalAnalysisImportInfos> importInfosByOriginalPath = sessionIndex.getImportInfos(session,
				CollectionUtils.map(paths, ImportInfoPath::getOriginalPath));
		List<TokenElementInfo> contentElements = contentIndex.getValues(CollectionUtils.map(paths, ImportInfoPath::getCorrectedPath));

		// The list and the content element list are both built by iterating the same unchanged
		// set, so `forEachWithException` pairs each path with the content element at the same
		// position.
		ArrayList<ImportInfoPath> orderedPaths = new ArrayList<>(paths);
		PairList<String, ExternalAnalysisResults> resultValues = new PairList<>();

		CollectionUtils.forEachWithException(orderedPaths, contentElements, (path, contentElement) -> {
			ExternalAnalysisImportInfos importInfos = importInfosByOriginalPath.get(path.getOriginalPath());
			CCSMAssert.isNotNull(importInfos, "No import info found for " + path.getCorrectedPath());
			ExternalAnalysisResults results = createExternalAnalysisResult(path.getCorrectedPath(), importInfos,
					contentElement);
			// A path yielding no results is neither written nor marked as written, so its old
			// entry in the partition is removed by `deleteNonUpdatedKeys`.
			if (!results.isEmpty()) {
				writtenCorrectedPaths.add(path.getCorrectedPath());
				resultValues.add(path.getCorrectedPath(), results);
			}
		});

		resultIndex.setAnalysisResults(session.getPartition(), resultValues);
	}

	/**
	 * Builds one result per import info where possible, noting whether line coverage was written
	 * and collecting test executions by their test path. Line coverage results of the file are
	 * then merged into one by `mergeCoverage`.
	 */
	private ExternalAnalysisResults createExternalAnalysisResult(String uniformPath, ExternalAnalysisImportInfos importInfos,
			TokenElementInfo contentElement) throws StorageException {
		ExternalAnalysisResults results = new ExternalAnalysisResults();
		for (ExternalAnalysisImportInfo<?> importInfo : importInfos) {
			createExternalAnalysisResult(uniformPath, importInfo, contentElement).ifPresent(result -> {
				results.addResult(result);
				wroteCoverage |= result instanceof ExternalAnalysisResultLineCoverage;
				if (result instanceof ExternalAnalysisResultTestExecution) {
					TestExecution execution = ((ExternalAnalysisResultTestExecution) result).getData();
					writtenTestExecutions.add(execution.toUniformPath(), execution);
				}
			});
		}

		results.mergeResultsOfType(ExternalAnalysisResultLineCoverage.class, ExternalAnalysisResultLineCoverage::mergeCoverage);

		return results;
	}

	/**
	 * Issues are stored directly and yield no result. Metric schema changes, test executions,
	 * process artifacts and test artifacts are converted without content checks. Architecture
	 * artifacts need an entry in the metrics directory, and everything else is treated as a file
	 * result.
	 */
	private Optional<ExternalAnalysisResult<?>> createExternalAnalysisResult(String uniformPath, ExternalAnalysisImportInfo<?> importInfo,
			TokenElementInfo contentElement) throws StorageException {
		if (importInfo instanceof ExternalAnalysisImportInfoIssues) {
			// Issues belong to no element: they become the project's issues.
			((ExternalAnalysisImportInfoIssues) importInfo).storeIssues(IndexUtils.openRawProjectStorageSystem(storageLayer,
					jobDescriptor.getProjectName()), jobDescriptor.getSchedulingCommit().getTimestamp());
			return Optional.empty();
		}
		if (importInfo instanceof ExternalAnalysisImportInfoMetricSchemaChange
				|| importInfo instanceof ExternalAnalysisImportInfoTestExecution
				|| ExternalProcessStepInfo.isProcessArtifactPath(uniformPath)
				|| TestArtifactUtils.isTestArtifact(uniformPath)) {
			return Optional.of(importInfo.createAnalysisResult());
		} else if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			if (metricsDirectoryIndex.getValue(uniformPath) == null) {
				getLogger().error("Cannot add metrics to a path that does not exist: " + uniformPath);
				return Optional.empty();
			}
			return Optional.of(importInfo.createAnalysisResult());
		}

		return createFileResult(uniformPath, contentElement, importInfo);
	}

	/**
	 * Files missing from the content index are skipped with a warning. Process step infos on
	 * non-process paths are only logged as errors and still processed. Location-adjusting infos
	 * get a cached adjuster from imported to indexed content. A `StorageException` propagates as
	 * is, while any other `SolmeRioException` is wrapped in an `IllegalStateException`.
	 */
	private Optional<ExternalAnalysisResult<?>> createFileResult(String uniformPath, TokenElementInfo contentInfo,
			ExternalAnalysisImportInfo<?> importInfo) throws StorageException {
		if (contentInfo == null) {
			getLogger().warn("Obtained external results for a file that is not in the index: " + uniformPath);
			return Optional.empty();
		} else if (importInfo instanceof ExternalAnalysisImportInfoProcessStepInfo) {
			getLogger().error("Non-process path " + uniformPath + " contained process metrics!");
		}

		String importedContent = getImportedContent(contentInfo, importInfo);

		try {
			if (importInfo.requiresLocationAdjustment()) {
				LocationAdjuster locationAdjuster = getLocationAdjuster(uniformPath, contentInfo.getText(), importedContent);
				return Optional.of(importInfo.createAdjustedAnalysisResult(locationAdjuster, uniformPath,
						createFindingsAdjuster(importedContent, locationAdjuster), createDependencyAdjuster(importedContent),
						getLogger()));
			} else {
				return Optional.of(importInfo.createAnalysisResult());
			}
		} catch (SolmeRioException e) {
			if (e instanceof StorageException) {
				throw (StorageException) e;
			}
			throw new IllegalStateException(e);
		}
	}

	/**
	 * On a cache miss, the adjuster is built and stored under the hash; a failure while building
	 * surfaces as an `ExecutionException` and is rewrapped.
	 */
	private LocationAdjuster getLocationAdjuster(String uniformPath, String contentInfoText, String importedContent) throws SolmeRioException {
		HashCode hash = computeCacheHashCode(uniformPath, contentInfoText, importedContent);
		try {
			return locationAdjusterCache.get(hash, () -> new LocationAdjuster(importedContent, contentInfoText, uniformPath));
		} catch (ExecutionException e) {
			throw new SolmeRioException(e);
		}
	}

	/**
	 * The hash covers path, imported content and indexed content in that order, so a change to any
	 * of them gives a new cache entry.
	 */
	private HashCode computeCacheHashCode(String uniformPath, String contentInfoText, String importedContent) {
		return CACHE_KEY_HASH_FUNCTION.newHasher().putUnencodedChars(uniformPath).putUnencodedChars(importedContent)
				.putUnencodedChars(contentInfoText).hash();
	}

	/** Fill in missing offsets in the dependency locations */
	private void fillInMissingOffsets(String content, ExternalDependencyInfo dependencyInfo) {
		LineOffsetConverter lineOffsetConverter = new LineOffsetConverter(content);
		List<ExternalDependencyInfo.Dependency> dependencies = dependencyInfo.getDependencies();
		for (ExternalDependencyInfo.Dependency dependency : dependencies) {
			List<TextRegionLocation> locations = new ArrayList<>(dependency.getLocations());
			dependency.getLocations().clear();
			for (TextRegionLocation location : locations) {
				dependency.getLocations().add(IndexFindingUtils.fillInMissingOffsets(location, lineOffsetConverter, content, getLogger()));
			}
		}
	}

	/** Creates an adjuster to adjust findings using the given location adjuster. */
	private CollectionUtils.FunctionWithException<List<DetachedFinding>, List<IndexFinding>, SolmeRioException> createFindingsAdjuster(
			String importedContent, LocationAdjuster adjuster) {
		return findings -> {
			ArrayList<DetachedFinding> adjustedFindings = correctSimulinkLocations(IndexFindingUtils.adjustFindingLocations(adjuster,
					fillInMissingOffsets(findings, importedContent), getLogger()));

			return correctFindingTimestamps(adjustedFindings);
		};
	}

	/** Creates an adjuster that fills in missing offsets of dependency infos. */
	private Function<ExternalDependencyInfo, ExternalDependencyInfo> createDependencyAdjuster(String importedContent) {
		return dependencyInfo -> {
			fillInMissingOffsets(importedContent, dependencyInfo);
			return dependencyInfo;
		};
	}

	/**
	 * The first finding's path decides whether Simulink correction runs for the whole list. Only
	 * qualified-name locations are replaced, and the list is changed in place.
	 */
	private ArrayList<DetachedFinding> correctSimulinkLocations(ArrayList<DetachedFinding> findings) throws StorageException {
		if (findings.isEmpty()) {
			return findings;
		}

		String path = findings.get(0).getLocation().getUniformPath();
		if (!SimulinkFileSynchronizer.isSimulinkPath(path)) {
			return findings;
		}

		for (DetachedFinding finding : findings) {
			if (finding.getLocation() instanceof QualifiedNameLocation) {
				finding.setLocation(correctSimulinkLocation((QualifiedNameLocation) finding.getLocation()));
			}
		}

		return findings;
	}

	/**
	 * Finds the actual block ID in the given qualified name. In order to do this, we repeatedly peel off the last path
	 * element and try to find the resulting ID as block ID in the Simulink model info index.
	 */
	private ElementLocation correctSimulinkLocation(QualifiedNameLocation location) throws StorageException {
		// For example, `simulink-block:Model/Sub/Block` becomes `Model/Sub/Block`. If that ID is
		// not indexed for the finding's path, `Model/Sub` is tried next. The loop stops once no
		// `/` remains, so `Model` alone is never tried, and the finding falls back to an element
		// location of the path.
		String id = location.getQualifiedName();
		if (id.contains(":")) {
			// strip prefixes like simulink-block:
			id = id.split(":", 2)[1];
		}

		while (id.contains("/")) {
			List<String> paths = simulinkModelInfoIndex.getUniformPathsForBlockId(id);
			if (!paths.isEmpty() && paths.contains(location.getUniformPath())) {
				return new QualifiedNameLocation(id, location.getLocation(), location.getUniformPath());
			}
			id = StringUtils.removeLastPart(id, '/');
		}

		return new ElementLocation(location.getLocation(), location.getUniformPath());
	}

	/**
	 * Findings infos with their own non-empty content use it; otherwise, or for other info types,
	 * the indexed text is used, and the adjuster then maps between identical texts.
	 */
	private static String getImportedContent(TokenElementInfo contentInfo, ExternalAnalysisImportInfo<?> importInfo) {
		String importedContent = StringUtils.EMPTY_STRING;
		if (importInfo instanceof ExternalAnalysisImportInfoFindings) {
			importedContent = ((ExternalAnalysisImportInfoFindings) importInfo).getContent();
		}
		if (StringUtils.isEmpty(importedContent)) {
			importedContent = contentInfo.getText();
		}
		return importedContent;
	}

	/** Correct the timestamps of the given findings. */
	private static List<IndexFinding> correctFindingTimestamps(ArrayList<DetachedFinding> adjustedFindings) {
		// Every finding is wrapped with timestamp 0.
		return CollectionUtils.map(adjustedFindings, finding -> new IndexFinding(finding, 0));
	}

	/** Fills missing offsets for the finding locations. */
	private List<DetachedFinding> fillInMissingOffsets(List<DetachedFinding> findings, String content) {
		LineOffsetConverter converter = null;

		for (DetachedFinding finding : findings) {
			if (!(finding.getLocation() instanceof TextRegionLocation)) {
				continue;
			}

			TextRegionLocation location = (TextRegionLocation) finding.getLocation();
			if (IndexFindingUtils.hasValidOffsets(location)) {
				continue;
			}

			if (converter == null) {
				converter = new LineOffsetConverter(content);
			}

			if (!converter.isValidLine(location.getRawStartLine()) || !converter.isValidLine(location.getRawEndLine())) {
				finding.setLocation(new ElementLocation(location.getLocation(), location.getUniformPath()));
				continue;
			}

			finding.setLocation(IndexFindingUtils.fillInMissingOffsets(location, converter, content, getLogger()));

			// Statement path offsets are filled only for findings whose main location was just
			// completed.
			convertStatementPathOffsets(finding, converter, content);
		}

		return findings;
	}

	private void convertStatementPathOffsets(DetachedFinding finding, LineOffsetConverter converter, String content) {
		if (finding.getStatementPath().isEmpty()) {
			return;
		}

		for (StatementPathElement pathElement : finding.getStatementPath()) {
			// Each statement path element's location is cast to a text region and completed with
			// the same converter and content.
			TextRegionLocation pathElementLocation = (TextRegionLocation) pathElement.getLocation();
			pathElement.setLocation(IndexFindingUtils.fillInMissingOffsets(pathElementLocation, converter, content, getLogger()));

		}
	}

	/** Delete key from index for which no results were written. */
	private void deleteNonUpdatedKeys(ExternalAnalysisSessionInfo session) throws StorageException {
		// Every key in the partition that this session did not write is removed, so an upload
		// replaces the partition's previous content rather than adding to it.
		List<String> toDelete = new ArrayList<>();
		for (String path : resultIndex.getAllElementPaths(session.getPartition())) {
			if (!writtenCorrectedPaths.contains(path)) {
				toDelete.add(path);
			}
		}

		resultIndex.removeElementResults(session.getPartition(), toDelete);
	}

	@Override
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.EXPENSIVE;
	}

	/**
	 * Adds the stores this trigger opens for reading: content, binary content, Simulink model
	 * info, path lookup, types and metrics directory.
	 */
	@Override
	public Set<String> getReadOnlyPreviousStores() {
		return CollectionUtils.unionSet(
				super.getReadOnlyPreviousStores(),
				Arrays.asList("content", "binary-content", "simulink-model-info", "path-lookup", "types", "metrics-dir"));
	}
}
