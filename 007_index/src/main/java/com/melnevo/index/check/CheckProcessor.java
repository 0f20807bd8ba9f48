/*
 * Runs the enabled checks over every added or changed file of an incremental analysis step and
 * stores their findings in the "checks" partition of the findings index. execute collects paths
 * from the content delta and from an extra invalidation delta, processes them in parallel batches,
 * and then removes the findings and phase dependencies of deleted files. Each worker thread builds
 * its checks and one shared CheckContext on first use and reuses them for later batches. For each
 * batch, the code looks up the elements, runs the checks on each element against that context, and
 * writes the context's findings for every path of the batch.
 */
package com.melnevo.index.check;

import com.melnevo.index.metadata.IFileMetadata;
import com.melnevo.index.metadata.TokenElementMetadataIndex;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckInfo;
import eu.galriro.check.framework.core.CheckInstance;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.registry.CheckRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.trigger.EAnalysisStepParameter;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class CheckProcessor extends CheckProcessorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingsIndex findingsIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingsSchemaIndex schemaIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CheckPhaseResultIndex resultIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private InvertedCheckPhaseResultIndex invertedResultIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CheckPhaseResultDependencyIndex phaseResultDependencyIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TokenElementMetadataIndex tokenElementMetadataIndex;

	private static final String CHECK_FINDING_PARTITION = "checks";

	public static final String ENABLED_CHECKS_PARAMETER = "enabled-checks.identifier";

	public static final String OPTIONS_PARAMETER = "options.value";

	/**
	 * Optional, so it stays an empty list when the parameter is absent; it is handed unchanged to
	 * the registry when the checks are instantiated.
	 */
	@StepParameter(value = ENABLED_CHECKS_PARAMETER, optional = true)
	private final List<String> enabledChecks = new ArrayList<>();

	/**
	 * Base64 string turned into a CheckOptionStore, whose options are applied to each check before
	 * the check is initialized.
	 */
	@StepParameter(OPTIONS_PARAMETER)
	private String options;

	/**
	 * Paths added or changed in this delta are rechecked together with the paths whose content
	 * changed.
	 */
	@DeltaSource(CheckResultInvalidationIndex.class)
	private KeyDelta additionalInvalidationDelta;

	/**
	 * Stores per-thread checks and context. This ensures we only have to initialize the checks and context once per
	 * thread and not once per file.
	 */
	private final ThreadLocal<ChecksAndContext> checksAndContextPerThread = new ThreadLocal<>();

	@Override
	public void execute() throws StorageException, ExecutionException {
		// A path present in both deltas appears twice in this list and is processed once per
		// occurrence.
		List<String> processedPaths = new ArrayList<>(contentDelta.getAddedOrChangedKeysAsStrings());
		processedPaths.addAll(additionalInvalidationDelta.getAddedOrChangedKeysAsStrings());
		executeInParallelBatches(processedPaths, batch -> processBatch(batch));

		// Runs only after all batches finish, and only for keys deleted from the content delta;
		// deletions from the invalidation delta are not handled here.
		findingsIndex.removeFindings(CHECK_FINDING_PARTITION, contentDelta.getDeletedKeysAsStrings());
		phaseResultDependencyIndex.removeDependenciesOfFiles(contentDelta.getDeletedKeysAsStrings());
	}

	/**
	 * Processes a batch of ContentIndex keys.
	 */
	private void processBatch(List<String> processedPaths) throws StorageException {
		// Empty when check initialization failed on this thread; the whole batch is then skipped
		// and no findings are written for its paths.
		Optional<ChecksAndContext> checksAndContext = ensureChecksAndContextInitialized();
		if (checksAndContext.isEmpty()) {
			return;
		}

		List<TokenElementInfo> elements = getTokenElementInfos(processedPaths);
		// The element list and the metadata list are both indexed like processedPaths, so the same
		// i selects the element and its metadata.
		List<List<IFileMetadata>> metadatas = tokenElementMetadataIndex.getMetadataForFiles(processedPaths);

		for (int i = 0; i < elements.size(); i++) {
			TokenElementInfo tokenElementInfo = elements.get(i);
			// A null entry is a path with no entry in the content index, which
			// getTokenElementInfos has already logged.
			if (tokenElementInfo == null || tokenElementInfo.isFilteredCompletely()) {
				continue;
			}

			if (elementIsHandledByCheckFramework(tokenElementInfo)) {
				analyzeElement(tokenElementInfo, metadatas.get(i), checksAndContext.get());
			}
		}

		// Written once per batch, after every element has run. A path that was skipped or produced
		// no finding is stored with an empty list.
		updateFindingsInIndex(processedPaths, checksAndContext.get().context());
	}

	private List<TokenElementInfo> getTokenElementInfos(List<String> processedPaths) throws StorageException {
		List<TokenElementInfo> elements = contentIndex.getValues(processedPaths);
		List<Integer> nullIndices = CollectionUtils.getNullIndices(elements);
		if (!nullIndices.isEmpty()) {
			// paths without an element info are logged here and skipped by the caller; their null
			// entries stay so that the list lines up with the paths by index
			List<String> unknownPaths = CollectionUtils.getIndices(processedPaths, nullIndices);
			LOGGER.error("Skipping non-existing files " + StringUtils.concat(unknownPaths, ", "));
		}
		return elements;
	}

	/**
	 * Lazy initialization of checks that run on the current thread (e.g., from the thread pool). Like this we ensure to
	 * not initialize checks N times when we have N paths to process but instead M times where M is the number of
	 * threads in the thread pool.
	 */
	private Optional<ChecksAndContext> ensureChecksAndContextInitialized() {
		// Returns the cached pair if this thread already built it. The cache belongs to this
		// processor instance, so each thread initializes once per instance.
		ChecksAndContext checksAndContext = checksAndContextPerThread.get();
		if (checksAndContext != null) {
			return Optional.of(checksAndContext);
		}

		getProfilingMonitor().startProfiling("Initialization");

		try {
			// All checks of a thread share one context, which reads from both the forward and the
			// inverted phase result index.
			Collection<CheckInstance> checks = CheckRegistry.getInstance().instantiateChecks(enabledChecks);
			CheckOptionStore store = CheckOptionStore.deserializeFromBase64String(options);
			CheckContext context = new CheckContext(resultIndex, invertedResultIndex);
			for (CheckInstance check : checks) {
				// Options must be applied before initializeAndSetContext, so that a check
				// initializes with its configured values.
				store.applyCheckOptions(check);
				check.initializeAndSetContext(context);
			}
			checksAndContext = new ChecksAndContext(checks, context);
			checksAndContextPerThread.set(checksAndContext);
			return Optional.of(checksAndContext);
		} catch (CheckException e) {
			LOGGER.error("Could not initialize checks: " + e.getMessage(), e);
			return Optional.empty();
		} finally {
			getProfilingMonitor().stopProfiling("Initialization");
		}
	}

	/**
	 * Actually writes the findings for processed files into the Findings Index.
	 */
	private void updateFindingsInIndex(List<String> processedPaths, CheckContext context) throws StorageException {
		ListMap<String, IndexFinding> pathToFindingsMapping = context.getUniformPathToFindings();

		PairList<String, ArrayList<IndexFinding>> findingsList = new PairList<>();
		for (String path : processedPaths) {
			// Example: a batch of three paths where only the second has findings yields lists of
			// sizes 0, n and 0.
			List<IndexFinding> findingsForPath = pathToFindingsMapping.getCollection(path);
			if (findingsForPath == null) {
				findingsForPath = CollectionUtils.emptyList();
			}

			// Copied into an ArrayList because the PairList value type is ArrayList.
			findingsList.add(path, new ArrayList<>(findingsForPath));
		}

		findingsIndex.setFindings(CHECK_FINDING_PARTITION, findingsList, schemaIndex.getFindingsSchema());
	}

	/**
	 * Run all checks on the given {@link TokenElementInfo}.
	 */
	private void analyzeElement(TokenElementInfo element, List<IFileMetadata> metadata, ChecksAndContext checksAndContext)
			throws StorageException {
		// The per-thread context is reset to this element before any check runs and is closed when
		// the element is done.
		try (CheckContext context = checksAndContext.context) {
			context.reset(element);
			context.setFileMetadata(metadata);

			for (CheckInstance check : checksAndContext.checks) {
				// Checks that do not list the element's language are skipped without profiling.
				if (!check.getCheckInfo().getSupportedLanguages().contains(element.getLanguage())) {
					// skip all checks that do not support the current language
					continue;
				}

				getProfilingMonitor().startProfiling(check.getCheckInfo().getCheckClassName());
				try {
					prepareContext(context, check);
					check.execute();
				} catch (CheckException e) {
					LOGGER.error("Error executing custom check '" + check.getCheckInfo().getId() + "' on " + element
							+ ". Skipping check.", e);
				} catch (Throwable e) {
					LOGGER.error("Critical error executing custom check '" + check.getCheckInfo().getId() + "' on "
							+ element + ". Skipping check.", e);
				}
				getProfilingMonitor().stopProfiling(check.getCheckInfo().getCheckClassName());
			}

			// Runs after every check, so the phase queries made by all checks on this element are
			// recorded in the dependency index.
			context.persistAndResetPhaseQueryInformation(phaseResultDependencyIndex);
		}
	}

	/**
	 * Sets the check info on the context first, then lets the base overload prepare the parameters
	 * that the check declares.
	 */
	private void prepareContext(CheckContext context, CheckInstance executedCheck) throws SolmeRioException {
		CheckInfo checkInfo = executedCheck.getCheckInfo();
		Set<ECheckParameter> parameters = checkInfo.getParameters();
		context.setCheckInfo(checkInfo);
		prepareContext(context, parameters);
	}

	/** Holds first checks that will be run on a thread and second the context on which it will run. */
	private record ChecksAndContext(
			Collection<CheckInstance> checks, CheckContext context) {
	}
}
