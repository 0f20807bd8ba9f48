package com.melnevo.index.external.input;

import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResult;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.tools.ExternalAnalysisResultsIndexModifier;
import com.melnevo.index.external.update.ExternalAnalysisResultsChangeRetriever;
import com.melnevo.index.simulink.content.SimulinkFileSynchronizer;
import com.melnevo.index.simulink.content.SimulinkModelInfoIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.StatementPathElement;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.run.worker.RecordingStore;
import org.solmerio.engine.index.run.worker.WorkerIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ExternalDependencyInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.IStoreDecorator;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.engine.service.base.ExternalUploadServiceBase;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;
import org.solmerio.engine.sourcecode.coverage.LineCoverageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CaseInsensitiveStringSet;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * 
 * Integrates results uploaded for any number of files into the external
 * analysis index.
 * 
 */
public class IntegrateImportedAnalysisResultsTrigger extends PrivilegedTriggerBase {

	/**
	 * Offset added to the timestamp of the code commit to obtain the timestamp
	 * of the upload commit.
	 */
	public static final int UPLOAD_TO_CODE_COMMIT_OFFSET = 20;

	/**
	 * Offset to use when the last commit already has an upload.
	 */
	public static final int UPLOAD_TO_OTHER_UPLOAD_OFFSET = 1;

	/**
	 * The maximum number of paths to process at once.
	 */
	private static final int BATCH_SIZE = 200;

	/**
	 * The external import session index.
	 */
	private ExternalAnalysisImportSessionIndex sessionIndex;

	/** The file content index. */
	private TokenElementIndex contentIndex;

	/** The simulink model info index. */
	private SimulinkModelInfoIndex simulinkModelInfoIndex;

	/**
	 * The metrics index.
	 */
	private MetricDirectoryIndex metricsDirectoryIndex;

	/** The pathLookupIndex for correcting uploaded paths. */
	private PathLookupIndex pathLookupIndex;

	/** The known uniform paths. */
	private final Set<String> knownUniformPaths = new HashSet<>();

	/**
	 * The known uniform paths, looked up case-insensitively. In case the input
	 * file has a different casing, we will use this set to retrieve the
	 * correct casing.
	 */
	private final CaseInsensitiveStringSet caseInsensitiveUniformPaths = new CaseInsensitiveStringSet();

	/**
	 * The external analysis result index.
	 */
	private ExternalAnalysisResultIndex resultIndex;

	/** Recording store used for the result index. */
	private RecordingStore resultRecorder;

	/**
	 * All paths for which we wrote out results during this run.
	 */
	private final Set<String> writtenPaths = new HashSet<>();

	/** Code for invalid character offset. */
	public static final int INVALID_OFFSET = -1;

	@Override
	public void execute() throws StorageException {
		SchemaAwareStorageSystem projectStorageSystem = IndexUtils.openProjectStorageSystem(rootStorageSystem,
				jobDescriptor.getProjectName());

		sessionIndex = projectStorageSystem.openProjectIndex(ExternalAnalysisImportSessionIndex.class, null);
		ExternalAnalysisSessionInfo session = getSession();

		CommitDescriptor plainWriteCommit = createUploadCommit(session, projectStorageSystem);

		IStorageSystem rawProjectStorageSystem = rootStorageSystem.getPartition(jobDescriptor.getProjectName());
		ExternalAnalysisResultsIndexModifier modifier = new ExternalAnalysisResultsIndexModifier(
				rawProjectStorageSystem);
		// Results are written to the artificial branch that belongs to the plain upload commit;
		// the other indexes are read at the plain commit.
		CommitDescriptor artificialWriteCommit = ExternalUploadServiceBase
				.resolveNormalToArtificialBranchName(plainWriteCommit, getDefaultBranchName());
		ExternalAnalysisResultsIndexModifier.AdditionInfo additionInfo = modifier
				.prepareForAddition(artificialWriteCommit);

		createIndexes(modifier.getModificationStorageSystem(), plainWriteCommit,
				additionInfo.getArtificialWriteCommit());

		// serializes access to the sessionIndex while the session is processed
		// and deleted
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			try {
				processSession(session, additionInfo.getArtificialWriteCommit());
			} finally {
				// The session is deleted even when processing throws, so a failed import never
				// leaves a committed session behind to be picked up again; the lock keeps other
				// users of the session index out until the deletion is done.
				sessionIndex.deleteSession(session.getSessionId());
			}
		}

		modifier.completeAddition(additionInfo);
		// The change retriever is scheduled only when no rollback was scheduled.
		if (!modifier.scheduleRollbackIfNeeded(jobDescriptor.getProjectName(),
				IndexUtils.getGlobalPartition(rootStorageSystem))) {
			scheduleExternalAnalysisResultsChangeRetriever();
		}
	}

	/**
	 * Creates the commit for the new upload, offset from the code commit or
	 * from the last upload at the same timestamp.
	 */
	private CommitDescriptor createUploadCommit(ExternalAnalysisSessionInfo session,
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class,
				null);

		// Move the upload to the last actual code commit if requested by the
		// session.
		CommitDescriptor uploadCommit = jobDescriptor.getSchedulingCommit();
		if (session.shouldMoveUploadToLastCommit()) {
			// Falls back to the scheduling commit when there is no actual commit before it.
			uploadCommit = commitDescriptorIndex.getFirstActualCommitBefore(uploadCommit, 0).orElse(uploadCommit);
		}

		ExternalAnalysisResultIndex externalAnalysisIndex = projectStorageSystem.openProjectIndex(
				ExternalAnalysisResultIndex.class,
				HistoryAccessOption.readTimestamp(uploadCommit.getBranchName(), uploadCommit.getTimestamp()));
		ExternalAnalysisCommitInfo lastKnownUploadInfo = externalAnalysisIndex.getCommitInfo();

		long timeOffset = UPLOAD_TO_CODE_COMMIT_OFFSET;

		// If the commit being uploaded to sits exactly at the timestamp of the last known upload,
		// the new upload goes 1 ms after it instead of 20. Example: code commit at 1000 gives
		// upload commit 1020; a further upload resolved to 1020 gives 1021.
		if (lastKnownUploadInfo != null && uploadCommit.getTimestamp() == lastKnownUploadInfo.getTimestamp()) {
			timeOffset = UPLOAD_TO_OTHER_UPLOAD_OFFSET;
		}

		return new CommitDescriptor(uploadCommit.getBranchName(), uploadCommit.getTimestamp() + timeOffset);
	}

	/**
	 * Processes the current session into the index.
	 */
	private void processSession(ExternalAnalysisSessionInfo session, CommitDescriptor artificialWriteCommit)
			throws StorageException {
		List<String> uniformPaths = sessionIndex.getUniformPathsInSession(session.getSessionId());
		// Paths are imported in slices of at most BATCH_SIZE. Example: 450 paths give slices
		// [0,200), [200,400) and [400,450).
		for (int start = 0; start < uniformPaths.size(); start += BATCH_SIZE) {
			List<String> pathChunk = uniformPaths.subList(start, Math.min(start + BATCH_SIZE, uniformPaths.size()));
			importForPaths(session, pathChunk);
		}

		// Must run only after every batch, because writtenPaths collects paths across all batches;
		// any path stored for this partition but not written in this run is removed, so an upload
		// replaces the whole partition rather than adding to it.
		deleteNonUpdatedKeys(session);

		// The commit info is set last so that the recorded delta already holds the writes of all
		// batches and the deletions.
		resultIndex.setCommitInfo(new ExternalAnalysisCommitInfo(artificialWriteCommit, session,
				stripPartitionPrefix(resultRecorder.obtainDelta(), session)));
	}

	/** Schedules a {@link ExternalAnalysisResultsChangeRetriever} after the upload. */
	private void scheduleExternalAnalysisResultsChangeRetriever() throws StorageException {
		openWorkerIndex().insertExternallyStartedTrigger(jobDescriptor.getProjectName(),
				ExternalAnalysisResultsChangeRetriever.class.getSimpleName());
	}

	/** Opens the {@link WorkerIndex}. */
	private WorkerIndex openWorkerIndex() throws StorageException {
		return IndexUtils.getGlobalPartition(rootStorageSystem).openGlobalIndex(WorkerIndex.class, null);
	}

	/** Removes the partition name from changed and deleted keys */
	private static KeyDelta stripPartitionPrefix(KeyDelta delta, ExternalAnalysisSessionInfo session) {
		String partition = session.getPartition();
		return stripPartitionPrefix(delta, partition);
	}

	/** Removes the partition name from changed and deleted keys */
	public static KeyDelta stripPartitionPrefix(KeyDelta delta, String partition) {
		// The prefix is the key of an empty path in this partition, so stripping it leaves the
		// plain uniform paths.
		String prefix = ExternalAnalysisResultIndex.makePathKey(partition, "");

		return new KeyDelta(stripPrefix(delta.getAddedOrChangedKeysAsStrings(), prefix),
				stripPrefix(delta.getDeletedKeysAsStrings(), prefix));
	}

	/**
	 * Strips the prefix from the list of keys and wraps the keys in
	 * {@link StorageKey}s (keeping the keys in the same order).
	 */
	private static Collection<StorageKey> stripPrefix(List<String> keys, String prefix) {
		return CollectionUtils.map(keys, key -> new StorageKey(StringUtils.stripPrefix(key, prefix)));
	}

	/**
	 * Creates all required indexes and stores them as fields.
	 */
	private void createIndexes(SchemaAwareStorageSystem projectStorageSystem, CommitDescriptor plainWriteCommit,
			ParentedCommitDescriptor artificialWriteCommit)
			throws StorageException {
		HistoryAccessOption historyAccess = HistoryAccessOption.readTimestamp(plainWriteCommit.getBranchName(),
				plainWriteCommit.getTimestamp());

		contentIndex = (TokenElementIndex) projectStorageSystem.openProjectIndex(TokenElementIndex.class, "content",
				historyAccess);
		simulinkModelInfoIndex = projectStorageSystem.openProjectIndex(SimulinkModelInfoIndex.class, historyAccess);
		// Known paths are those in the content index as of the plain write commit; the
		// case-insensitive set is filled from the same keys.
		knownUniformPaths.addAll(contentIndex.getAllKeys());
		caseInsensitiveUniformPaths.addAll(knownUniformPaths);

		pathLookupIndex = projectStorageSystem.openProjectIndex(PathLookupIndex.class, historyAccess);
		metricsDirectoryIndex = projectStorageSystem.openProjectIndex(MetricDirectoryIndex.class, "metrics-dir",
				historyAccess);

		createResultIndex(projectStorageSystem, artificialWriteCommit);
	}

	/**
	 * Creates the result index from the given parent version, recording all
	 * changes made to it.
	 */
	private void createResultIndex(SchemaAwareStorageSystem projectStorageSystem,
			ParentedCommitDescriptor artificialWriteCommit) throws StorageException {
		// The decorator must be installed right before the result index is opened so that only its
		// store is wrapped in the RecordingStore; the other indexes were opened earlier in
		// createIndexes and are not recorded.
		projectStorageSystem.getSchema().setDecorator(new IStoreDecorator() {
			@Override
			public IStore decorate(IStore store) {
				resultRecorder = new RecordingStore(store, null);
				return resultRecorder;
			}
		});

		// Reads the head of the artificial branch and writes at the artificial commit's timestamp.
		HistoryAccessOption historyAccess = HistoryAccessOption.readHeadWriteTimestamp(
				artificialWriteCommit.getBranchName(), artificialWriteCommit.getTimestamp());
		CommitDescriptor parentCommit = artificialWriteCommit.getFirstParentCommit();
		// A commit without a parent uses the default parent resolution.
		if (parentCommit != null) {
			historyAccess.setExplicitParentCommit(parentCommit.getBranchName(), parentCommit.getTimestamp());
		}

		resultIndex = projectStorageSystem.openProjectIndex(ExternalAnalysisResultIndex.class, historyAccess);
		// Reset so that indexes opened later through this storage system are not wrapped.
		projectStorageSystem.getSchema().setDecorator(null);
	}

	/**
	 * Retrieves the session that is uploaded with this trigger.
	 */
	private ExternalAnalysisSessionInfo getSession() throws StorageException {
		CommitDescriptor artificialCommit = ExternalUploadServiceBase
				.resolveNormalToArtificialBranchName(jobDescriptor.getSchedulingCommit(), getDefaultBranchName());
		String sessionId = sessionIndex.getSessionIdByCommit(artificialCommit);

		// The index dump is built only when the lookup failed, so that it appears in the assertion
		// message.
		StringBuilder sb = new StringBuilder("\n");
		if (sessionId == null) {
			sb.append("Dumping session index:\n");
			List<CommitDescriptor> allCommits = sessionIndex.getAllCommits();
			if (allCommits.isEmpty()) {
				sb.append("<empty>\n");
			}
			for (CommitDescriptor commitDescriptor : allCommits) {
				sb.append("Commit: ").append(commitDescriptor).append(", session ID: ")
						.append(sessionIndex.getSessionIdByCommit(commitDescriptor)).append("\n");
			}
		}
		CCSMAssert.isNotNull(sessionId, "Could not find session ID for commit " + artificialCommit + sb.toString());

		ExternalAnalysisSessionInfo session = sessionIndex.getSessionInfo(sessionId);
		CCSMAssert.isNotNull(session, "Could not find session for id " + sessionId);
		// Only committed sessions may be integrated.
		CCSMAssert.isTrue(!session.isOpen(), "Session " + sessionId + " not committed!");

		return session;
	}

	/**
	 * Imports the findings and coverage result for the files with the given
	 * uniform path and stores them in the analysis result index.
	 */
	private void importForPaths(ExternalAnalysisSessionInfo session, List<String> uniformPaths)
			throws StorageException {
		// Casing is corrected first, then the path lookup is applied. Both keep the size and order
		// of the input, so index i refers to the same file in every list below.
		List<String> correctedUniformPaths = correctCasing(uniformPaths);
		correctedUniformPaths = correctPaths(correctedUniformPaths);

		List<TokenElementInfo> contentElements = contentIndex.getValues(correctedUniformPaths);
		// Import infos are keyed by the paths as uploaded, not by the corrected ones, because that
		// is how the session stored them.
		List<ExternalAnalysisImportInfo> importInfos = sessionIndex.getImportInfos(session.getSessionId(), uniformPaths);

		PairList<String, ExternalAnalysisResult> resultValues = new PairList<>();
		for (int i = 0; i < uniformPaths.size(); i++) {
			String uniformPath = correctedUniformPaths.get(i);
			ExternalAnalysisImportInfo importInfo = importInfos.get(i);
			CCSMAssert.isNotNull(importInfo, "No import info found for " + uniformPath);

			TokenElementInfo contentElement = contentElements.get(i);
			ExternalAnalysisResult result = createExternalAnalysisResult(uniformPath, importInfo, contentElement);
			// A null result leaves the path out of writtenPaths, so an older result stored for
			// that path is deleted by deleteNonUpdatedKeys.
			if (result != null) {
				resultValues.add(uniformPath, result);
				writtenPaths.add(uniformPath);
			}
		}

		resultIndex.setAnalysisResults(session.getPartition(), resultValues);
	}

	/** Corrects the given paths according to the PathLookupIndex. */
	private List<String> correctPaths(List<String> uniformPaths) {
		return CollectionUtils.map(uniformPaths, path -> {
			try {
				// If there is no match, or the lookup fails, the path is kept as uploaded.
				String lookedUpPath = pathLookupIndex.lookupBestMatchForPath(path, getLogger());
				if (lookedUpPath != null) {
					return lookedUpPath;
				}
				return path;
			} catch (StorageException e) {
				getLogger().error("Couldn't access the pathLookupIndex to return the best match for path: " + path, e);
				return path;
			}
		});
	}

	/** Creates the external analysis result. */
	private ExternalAnalysisResult createExternalAnalysisResult(String uniformPath,
			ExternalAnalysisImportInfo importInfo, TokenElementInfo contentElement) throws StorageException {
		// Metric changes take precedence over the path kind; only after that is the path checked
		// for process artifacts, library info and architecture artifacts.
		if (importInfo.getMetricChanges() != null) {
			return createMetricDescriptionResult(importInfo);
		} else if (ExternalProcessStepInfo.isProcessArtifactPath(uniformPath)) {
			return createProcessArtifactResult(uniformPath, importInfo);
		} else if (TypeIndex.isLibraryInfoPath(uniformPath)) {
			return createLibraryInfoResult(importInfo);
		} else if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			return createArchitectureResult(uniformPath, importInfo);
		} else {
			return createFileResult(uniformPath, contentElement, importInfo);
		}
	}

	/** Creates an external analysis result for metric descriptions. */
	private static ExternalAnalysisResult createMetricDescriptionResult(ExternalAnalysisImportInfo importInfo) {
		return new ExternalAnalysisResult(importInfo.getMetricChanges());
	}
	
	/** Creates an external analysis result for architecture artifacts that includes metrics. */
    private ExternalAnalysisResult createArchitectureResult(String uniformPath, ExternalAnalysisImportInfo importInfo)
            throws StorageException {
        // Check if a path to the component or file referenced by the artifact exists
        if (metricsDirectoryIndex.getValue(uniformPath) == null) {
            getLogger().error("Cannot add metrics to a path that does not exist: " + uniformPath);
            // Returning null skips the artifact and leaves the path out of writtenPaths.
            return null;
        }
        return new ExternalAnalysisResult(null, null, importInfo.getMetrics(), null);
    }


    /** Corrects the casing of all uniform paths according to the known uniform paths. */
	private List<String> correctCasing(List<String> uniformPaths) {
		List<String> correctedPaths = new ArrayList<>();
		for (String path : uniformPaths) {
			// Only paths that are unknown as given but match a known path ignoring case are
			// rewritten; unknown paths pass through unchanged.
			if (!knownUniformPaths.contains(path) && caseInsensitiveUniformPaths.contains(path)) {
				// the input file has a different L/U case, we correct the case
				// to match the code
				correctedPaths.add(caseInsensitiveUniformPaths.get(path));
			} else {
				correctedPaths.add(path);
			}
		}
		return correctedPaths;
	}

	/**
	 * Creates an analysis result with process artifact processInfo.
	 */
	private ExternalAnalysisResult createProcessArtifactResult(String uniformPath, ExternalAnalysisImportInfo info) {
		if (info.getCoverageInfo() != null || !info.getFindings().isEmpty()) {
			getLogger().error("Path " + uniformPath + " for process artifact contained coverage or findings!");
		}

		// Any findings or coverage sent for a process artifact are logged and then dropped; only
		// the process info is stored.
		return new ExternalAnalysisResult(info.getProcessInfo());
	}

	/**
	 * Creates an analysis result with library type info
	 */
	private static ExternalAnalysisResult createLibraryInfoResult(ExternalAnalysisImportInfo info) {
		return new ExternalAnalysisResult(info.getLibraryTypes());
	}

	/**
	 * Creates an analysis result with findings and coverage for regular files.
	 */
	private ExternalAnalysisResult createFileResult(String uniformPath, TokenElementInfo contentInfo,
			ExternalAnalysisImportInfo importInfo) throws StorageException {
		if (contentInfo == null) {
			// no results are stored for files that are not in the index
			getLogger().warn("Obtained external results for a file that is not in the index: " + uniformPath);
			return null;
		}

		if (importInfo.getProcessInfo() != null) {
			getLogger().error("Non-process path " + uniformPath + " contained process metrics!");
		}

		// An upload without content is assumed to refer to the indexed text, which makes the
		// location adjustment an identity mapping.
		String importedContent = getImportedContent(contentInfo, importInfo);

		// Maps locations in the imported content to the indexed content
		LocationAdjuster adjuster = new LocationAdjuster(importedContent, contentInfo.getText(), uniformPath);

		// Order matters: missing offsets are filled from raw lines against the imported content
		// first, then the adjuster maps them onto the indexed content, and only then are Simulink
		// locations corrected.
		ArrayList<DetachedFinding> adjustedFindings = correctSimulinkLocations(adjuster.adjustFindingLocations(
				fillInMissingOffsets(importInfo.getFindings(), importedContent), getLogger()));

		ExternalDependencyInfo dependencyInfo = importInfo.getDependencyInfo();
		if (dependencyInfo != null) {
			// Changes the dependency info in place; every location is recomputed from its raw
			// lines against the imported content, including those that already had offsets.
			fillInMissingOffsets(importedContent, dependencyInfo);
		}

		try {
			return new ExternalAnalysisResult(correctFindingTimestamps(adjustedFindings),
					LineCoverageUtils.adjustCoverageInfo(importInfo.getCoverageInfo(), adjuster),
					importInfo.getMetrics(), dependencyInfo);
		} catch (SolmeRioException e) {
			// Invalid coverage drops the whole result for the file, findings and metrics included.
			getLogger().error(
					"Obtained invalid coverage info for file " + uniformPath + ": " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Fills in missing offsets in the given {@link ExternalDependencyInfo}.
	 */
	private static void fillInMissingOffsets(String content, ExternalDependencyInfo dependencyInfo) {
		LineOffsetConverter lineOffsetConverter = new LineOffsetConverter(content);
		List<ExternalDependencyInfo.Dependency> dependencies = dependencyInfo.getDependencies();
		for (ExternalDependencyInfo.Dependency dependency : dependencies) {
			// The locations are copied before the live list is cleared, because the list is
			// rebuilt in place.
			List<TextRegionLocation> locations = new ArrayList<>(dependency.getLocations());
			dependency.getLocations().clear();
			for (TextRegionLocation location : locations) {
				dependency.getLocations().add(fillInMissingOffsets(location, lineOffsetConverter, content));
			}
		}
	}

	/**
	 * Corrects the {@link QualifiedNameLocation}s of Simulink findings to fit the expecations of the
	 * {@link SimulinkFileSynchronizer}.
	 */
	private ArrayList<DetachedFinding> correctSimulinkLocations(ArrayList<DetachedFinding> findings)
			throws StorageException {
		if (findings.isEmpty()) {
			return findings;
		}
		// All findings passed here belong to one file, so the first finding's path decides for the
		// whole list.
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
	 * Corrects the {@link ElementLocation} of the given {@link QualifiedNameLocation} if needed to match the expectations
	 * of the {@link SimulinkFileSynchronizer}.
	 */
	private ElementLocation correctSimulinkLocation(QualifiedNameLocation location) throws StorageException {
		String id = location.getQualifiedName();
		// Only the part up to the first colon is removed, so "a:b:c" becomes "b:c".
		if (id.contains(":")) { // drop everything up to the first colon
			id = id.split(":", 2)[1];
		}
		// Example: "m/sub/blk" is looked up, then "m/sub"; once no slash is left the loop ends, so
		// a single segment is never looked up.
		while (id.contains("/")) { // shorten the id until a known block id is found
			List<String> paths = simulinkModelInfoIndex.getUniformPathsForBlockId(id);
			if (!paths.isEmpty() && paths.contains(location.getUniformPath())) {
				return new QualifiedNameLocation(id, location.getLocation(), location.getUniformPath());
			}
			id = StringUtils.removeLastPart(id, '/');
		}
		// If no prefix is known for this file, the qualified name is dropped and only the plain
		// element location is kept.
		return new ElementLocation(location.getLocation(), location.getUniformPath());
	}

	/**
	 * Returns the content the import refers to, falling back to the indexed
	 * content if the import contains none.
	 */
	private static String getImportedContent(TokenElementInfo contentInfo, ExternalAnalysisImportInfo importInfo) {
		String importedContent = importInfo.getContent();
		if (StringUtils.isEmpty(importedContent)) {
			importedContent = contentInfo.getText();
		}
		return importedContent;
	}

	/**
	 * Correct findings timestamp
	 */
	private static List<IndexFinding> correctFindingTimestamps(ArrayList<DetachedFinding> adjustedFindings) {
		// the first related update timestamp is always set to 0 for external
		// analysis results
		long firstRelatedEntityUpdateTimeStamp = 0;

		return CollectionUtils.map(adjustedFindings,
				finding -> new IndexFinding(finding, firstRelatedEntityUpdateTimeStamp));
	}

	/**
	 * Fill in missing offsets.
	 *
	 * If one of the offsets is set to {@link #INVALID_OFFSET}, we recompute offsets using raw line numbers and fill in
	 * computed offsets.
	 */
	private static List<DetachedFinding> fillInMissingOffsets(List<DetachedFinding> findings, String content) {
		LineOffsetConverter converter = null;

		for (DetachedFinding finding : findings) {
			if (!(finding.getLocation() instanceof TextRegionLocation)) {
				continue;
			}

			TextRegionLocation location = (TextRegionLocation) finding.getLocation();
			if (hasValidOffsets(location)) {
				continue;
			}

			// Created lazily, so files whose findings all have valid offsets never build the line
			// table.
			if (converter == null) {
				// we re-use this converter among findings for a single file
				converter = new LineOffsetConverter(content);
			}

			// Both raw lines must exist in the content; otherwise the text region is dropped and
			// the finding keeps only an element location.
			if (converter.isValidLine(location.getRawStartLine()) && converter.isValidLine(location.getRawEndLine())) {
				finding.setLocation(fillInMissingOffsets(location, converter, content));
				convertStatementPathOffsets(finding, converter, content);
			} else {
				finding.setLocation(new ElementLocation(location.getLocation(), location.getUniformPath()));
			}
		}

		return findings;
	}

	/**
	 * Fill in missing offsets in the given {@link TextRegionLocation} and returns an updated instance of it.
	 */
	private static TextRegionLocation fillInMissingOffsets(TextRegionLocation location, LineOffsetConverter converter,
			String content) {
		int startOffset = converter.getOffset(location.getRawStartLine());

		int endOffset = content.length() - 1;
		// If the end line is the last line, the region extends to the end of the content.
		if (location.getRawEndLine() < converter.getLineCount()) {
			// The end offset is one before the start of the line following the end line; for
			// example, if that line starts at offset 6, the end offset is 5.
			endOffset = converter.getOffset(location.getRawEndLine() + 1) - 1;
		}

		return new TextRegionLocation(location.getLocation(), location.getUniformPath(), startOffset, endOffset,
				location.getRawStartLine(), location.getRawEndLine());
	}

	/**
	 * Fills in missing offsets in the statement path elements from the raw line numbers and contained
	 * {@link TextRegionLocation}s
	 *
	 * @param finding
	 *            The finding to complete offset information for.
	 * @param converter
	 *            The offset converter to use.
	 * @param content
	 *            The content of the file which was analyzed for the finding.
	 */
	private static void convertStatementPathOffsets(DetachedFinding finding, LineOffsetConverter converter,
			String content) {
		if (finding.getStatementPath().isEmpty()) {
			return;
		}

		for (StatementPathElement pathElement : finding.getStatementPath()) {
			// Assumes every statement path element carries a TextRegionLocation; any other
			// location type makes this cast fail. Their offsets are recomputed whether or not they
			// were already set.
			TextRegionLocation pathElementLocation = (TextRegionLocation) pathElement.getLocation();
			pathElement.setLocation(fillInMissingOffsets(pathElementLocation, converter, content));
		}
	}

	private static boolean hasValidOffsets(TextRegionLocation location) {
		// If either offset is missing, both are recomputed from the raw lines.
		return location.getRawStartOffset() != INVALID_OFFSET && location.getRawEndOffset() != INVALID_OFFSET;
	}

	/** Deletes keys that have not been updated by this run. */
	private void deleteNonUpdatedKeys(ExternalAnalysisSessionInfo session) throws StorageException {
		List<String> toDelete = new ArrayList<>();
		for (String path : resultIndex.getAllElementPaths(session.getPartition())) {
			if (!writtenPaths.contains(path)) {
				toDelete.add(path);
			}
		}

		resultIndex.removeElementResults(session.getPartition(), toDelete);
	}

	@Override
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.EXPENSIVE;
	}
	
	@Override
	public int getWriteCommitTimestampOffset() {
		// Kept equal to the offset used in createUploadCommit for plain code commits.
		return UPLOAD_TO_CODE_COMMIT_OFFSET;
	}

}
