package com.melnevo.index.check;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckInfo;
import eu.galriro.check.framework.core.CheckInstance;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.registry.CheckRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Executes the enabled custom checks on the added or changed elements and stores the resulting findings in the
 * findings index.
 */
@ASolmeRioProcessor
public class CheckProcessor extends CheckProcessorBase {

	/** The index to synchronize the findings to. */
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "The index to synchronize the findings to.")
	public FindingsIndex findingsIndex;

	/** The index to read the schema from. */
	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index", description = "The index to read the schema from.")
	public FindingsSchemaIndex schemaIndex;

	/**
	 * Handed to the CheckContext in initializeChecks so checks can read global phase results while
	 * executing.
	 */
	@ASolmeRioFieldParameter(parameter = "check-phase-results", attribute = "r-index")
	public CheckPhaseResultIndex resultIndex;

	@ASolmeRioFieldParameter(parameter = "inv-check-phase-results", attribute = "r-index")
	public InvertedCheckPhaseResultIndex invertedResultIndex;

	/** The findings partition to which we publish the findings. */
	private static final String CHECK_FINDING_PARTITION = "checks";

	/** The custom check that is currently being executed. */
	private CheckInstance executedCheck;

	/**
	 * The context containing cached information about the current code element.
	 */
	private CheckContext context;

	/** Identifiers of all enabled checks. */
	private final List<String> enabledChecks = new ArrayList<>();

	/** A set of all checks that are to be executed on the code. */
	private Collection<CheckInstance> checks;

	/** Options for the checks. */
	@ASolmeRioFieldParameter(parameter = "options", attribute = "value", description = "Options that are injected into the custom checks.")
	public String options;

	/** Setter to add check instances to the list of checks to execute. */
	@ASolmeRioParameter(name = "enabled-checks", description = "A list of all enabled checks that are to be executed by this processor.")
	public void addEnabledCheck(
			@ASolmeRioAttribute(name = "identifier", description = "Identifier of the check that is to be executed.") String checkIdentifier) {
		// Null identifiers are rejected when configured, not later when the registry instantiates
		// the checks.
		CCSMAssert.isNotNull(checkIdentifier);
		enabledChecks.add(checkIdentifier);
	}

	@Override
	public Void process() throws SolmeRioException {
		// Checks and the context are created once per process call and shared by all elements.
		getProcessorInfo().getProfilingMonitor().startProfiling("Initialization");
		initializeChecks();
		getProcessorInfo().getProfilingMonitor().stopProfiling("Initialization");

		// Only added or changed elements are analyzed. Deleted paths are handled only in
		// updateFindingsInIndex.
		List<TokenElementInfo> elements = contentIndex.getValues(contentDelta.getAddedOrChangedKeysAsStrings());

		for (TokenElementInfo tokenElementInfo : elements) {
			// A skipped element is still in the added/changed delta, so updateFindingsInIndex
			// writes an empty findings list for it and drops its earlier findings.
			if (tokenElementInfo.isFilteredCompletely()) {
				// don't run checks on fully filtered elements
				continue;
			}
			analyzeElement(tokenElementInfo);
		}

		// Findings are written once, after every element ran, from what the shared context
		// collected.
		updateFindingsInIndex();
		return null;
	}

	/** Initializes the checks to be executed. */
	private void initializeChecks() throws SolmeRioException {
		try {
			checks = CheckRegistry.getInstance().instantiateChecks(enabledChecks, getLogger());
			// Options are applied before initialize, so each check sees its configured options
			// while initializing. The context is attached afterwards.
			CheckOptionStore store = CheckOptionStore.deserializeFromXml(options);
			context = new CheckContext(getLogger(), resultIndex, invertedResultIndex);
			for (CheckInstance check : checks) {
				store.applyCheckOptions(check);
				check.initialize();
				check.setContext(context);
			}
		} catch (CheckException e) {
			throw new SolmeRioException(e);
		}
	}

	/** Updates the findings in the index. */
	private void updateFindingsInIndex() throws StorageException {
		// Only the check partition is touched, so findings of other partitions for deleted paths
		// remain.
		findingsIndex.removeFindings(CHECK_FINDING_PARTITION, contentDelta.getDeletedKeysAsStrings());

		ListMap<String, IndexFinding> pathToFindingsMapping = context.getUniformPathToFindings();

		PairList<String, ArrayList<IndexFinding>> findingsList = new PairList<>();
		for (String path : contentDelta.getAddedOrChangedKeysAsStrings()) {
			// A path without findings yields null here. It gets an empty list so every changed
			// path is written and its previous findings are replaced.
			List<IndexFinding> findingsForPath = pathToFindingsMapping.getCollection(path);
			if (findingsForPath == null) {
				findingsForPath = CollectionUtils.emptyList();
			}

			// Copied because the pair list holds ArrayList values.
			findingsList.add(path, new ArrayList<>(findingsForPath));
		}

		findingsIndex.setFindings(CHECK_FINDING_PARTITION, findingsList, schemaIndex.getFindingsSchema());
	}

	/** Analyzes a single code element, executing all checks on it. */
	private void analyzeElement(TokenElementInfo element) throws SolmeRioException {

		// Resets the context; element-based caching of all properties will be
		// destroyed
		context.reset(element);

		// The context was reset once for this element, so an AST or type resolution built for one
		// check is reused by every later check on the same element.
		for (CheckInstance instance : checks) {

			// Checks that do not support the element's language are skipped before profiling
			// starts.
			if (!instance.getCheckInfo().getSupportedLanguages().contains(element.getLanguage())) {
				continue;
			}
			getProcessorInfo().getProfilingMonitor().startProfiling(instance.getCheckInfo().getCheckClassName());

			// prepareContext reads the check from this field, so it must be set first.
			executedCheck = instance;
			// This runs outside the try, so a SolmeRioException while building the AST or type
			// tracking ends the whole process instead of skipping one check.
			prepareContext(context);
			try {
				executedCheck.execute();
			} catch (CheckException e) {
				getLogger().error(
						"Error executing custom check '" + instance.getCheckInfo().getName() + "' on " + element
								+ ". Skipping check.",
						e);
			} catch (Throwable e) {
				// catch ALL errors, because one custom check failure should not
				// prevent the other checks from running
				getLogger().error("Critical error executing custom check '" + instance.getCheckInfo().getName()
						+ "' on " + element + ". Skipping check.", e);
			}
			// Reached after either logged failure, so a profile started for a check that throws is
			// still stopped.
			getProcessorInfo().getProfilingMonitor().stopProfiling(instance.getCheckInfo().getCheckClassName());
		}
	}

	/**
	 * Prepares the provided check context with all the information that the check requested to be available when being
	 * executed.
	 */
	private void prepareContext(CheckContext context) throws SolmeRioException {
		CheckInfo checkInfo = executedCheck.getCheckInfo();
		Set<ECheckParameter> parameters = checkInfo.getParameters();

		context.setCheckName(checkInfo.getName());
		// Built only for the first check that requests it. Later checks on the same element reuse
		// the cached tree.
		if (!context.hasAbstractSyntaxTree() && parameters.contains(ECheckParameter.ABSTRACT_SYNTAX_TREE)) {
			createUnfilteredAbstractSyntaxTree(context);
		}
		// createTypeTracking builds the AST itself if it is missing, so checks requesting only
		// type resolution also work.
		if (!context.hasTypeTracking() && parameters.contains(ECheckParameter.TYPE_RESOLUTION)) {
			createTypeTracking(context);
		}
	}

}
