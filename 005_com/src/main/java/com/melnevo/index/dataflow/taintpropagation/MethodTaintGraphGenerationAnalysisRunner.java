/*
 * Generates and stores method taint graphs for each method CFG of the token elements that is not
 * judged too complex, and keeps the graph and findings indexes in step with deleted files and
 * methods. setUp first drops graphs and findings of deleted files. analyzeElement then runs once
 * per element: it reads the CFGs attached to the element, analyzes each one, and removes graphs of
 * methods that no longer have a CFG. Skipped or aborted methods become findings that collect in
 * the shared findings map across all elements. finish writes that map to the findings index in one
 * call and updates the barrier index.
 */
package com.melnevo.index.dataflow.taintpropagation;

import com.melnevo.index.configuration.ETaintAnalysisOptions;
import com.melnevo.index.dataflow.taintpropagation.analysislocal.MethodTaintGraphGenerationAnalysis;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodCallIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodTaintGraphIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.abap.AbapMethodCallRecognizer;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.FindingCategory;
import org.solmerio.engine.commons.findings.FindingGroup;
import org.solmerio.engine.commons.findings.FindingReport;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.util.FindingUtils;
import org.solmerio.engine.commons.node.NodeUtils;
import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowHeuristicFactory;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.analysis.ElementAnalyzerBase;
import org.solmerio.engine.sourcecode.analysis.shallowparsed.CyclomaticComplexityAnalyzer;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.engine.sourcecode.resource.ITokenResource;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A SolmeRio processors that builds and persists {@link MethodTaintGraph}s for all executables in the given sourcecode
 * element.
 *
 * The processor requires the CFGs to be already present on the element.
 */
@ASolmeRioProcessor(description = "Processor that generates MethodTaintGraphs for all executables in an element")
public class MethodTaintGraphGenerationAnalysisRunner extends ElementAnalyzerBase<ITokenResource, ITokenElement> {

	/**
	 * Category in which this analysis tags the failed methods
	 */
	public static final String FINDINGS_PARTITION = "FailedMethodTaintGraphGenerationFindings";

	/**
	 * Name of the finding group, under the "Dataflow" category, that createFinding files skipped
	 * or aborted methods into.
	 */
	public static final String FINDINGS_GROUP = "Taint Graph Generation";

	/**
	 * A structure that holds all taint propagation findings to be added to the index.
	 */
	Map<String, ArrayList<IndexFinding>> findings = new HashMap<>();

	/**
	 * Only used in finish, where it is updated for the current commit.
	 */
	@ASolmeRioFieldParameter(parameter = "method-taint-graph-barrier", attribute = "rw-index", description = "")
	public MethodTaintGraphBarrierIndex barrierIndex;

	/**
	 * Index for taint graphs.
	 */
	@ASolmeRioFieldParameter(parameter = "method-taint-graphs", attribute = "rw-index", description = "")
	public MethodTaintGraphIndex methodTaintGraphIndex;

	/**
	 * The method call index.
	 */
	@ASolmeRioFieldParameter(parameter = "method-calls", attribute = "rw-index", description = "")
	public MethodCallIndex methodCallIndex;

	/**
	 * Findings index used to store and flag methods that failed during the different steps in the taint analysis.
	 */
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "")
	public FindingsIndex findingsIndex;

	/**
	 * Read-only; supplies the schema passed when the collected findings are written in finish.
	 */
	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index", description = "")
	public FindingsSchemaIndex findingsSchemaIndex;

	/**
	 * Locates all callers for the methods to be analyzed, i.e. which other methods call a method to be analyzed.
	 */
	@ASolmeRioFieldParameter(parameter = "inverse-method-calls", attribute = "rw-index", description = "")
	public MethodCallIndex inverseMethodCallIndex;

	/**
	 * Defaults to the empty delta when the parameter is absent, so setUp then deletes nothing.
	 */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "delta", optional = true, description = "The content delta.")
	public KeyDelta changes = KeyDelta.EMPTY;

	/**
	 * Its timestamp is given to every per-method analysis, and the commit itself to the barrier
	 * index in finish.
	 */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/**
	 * A list of options for this step of the analysis.
	 */
	private final EnumSet<ETaintAnalysisOptions> options = EnumSet.noneOf(ETaintAnalysisOptions.class);

	/**
	 * May be called several times; each call adds one option, and repeated options collapse in the
	 * set.
	 */
	@ASolmeRioParameter(name = "taint-analysis-option", description = "A list of options for this step of the analysis.")
	public void addOption(@ASolmeRioAttribute(name = "values", description = "option value.") ETaintAnalysisOptions optionName) {
		options.add(optionName);
	}

	@Override
	protected void analyzeElement(ITokenElement element) {
		// Elements in unsupported languages are skipped entirely, including the pruning of their
		// old graphs.
		if (!DataFlowHeuristicFactory.supportsLanguage(element.getLanguage())) {
			return;
		}

		// The static per-method debug map is cleared for each element so that entries do not carry
		// over between elements.
		MethodTaintGraphGenerationAnalysis.debugAnalysisIterationPerMethod.clear();

		if (TaintAnalysisUtils.detailedTaintAnalysisLoggingEnabled()) {
			getLogger().debug("Creating TaintGraphs for element " + element.getName());
		}

		List<ControlFlowGraph> cfgs = NodeUtils.getTypedList(element, "CFGs", ControlFlowGraph.class);

		// Returning here also skips pruning, so graphs already stored for this element stay in the
		// index.
		if (cfgs == null) {
			if (TaintAnalysisUtils.detailedTaintAnalysisLoggingEnabled()) {
				getLogger().warn("Did not find any control flow graphs on element " + element.getUniformPath()
						+ ". Ignoring this element completely.");
			}
			return;
		}

		if (TaintAnalysisUtils.detailedTaintAnalysisLoggingEnabled()) {
			getLogger().debug("Got " + cfgs.size() + " CFGs for element " + element.getName());
		}

		for (ControlFlowGraph cfg : cfgs) {
			analyzeControlFlowGraph(element, cfg);
		}

		// Clears the value stored under the analysis class's simple name once every CFG of the
		// element is done.
		element.setValue(MethodTaintGraphGenerationAnalysis.class.getSimpleName(), null);

		removeGraphsForDeletedMethods(element.getUniformPath(), cfgs);
	}

	/**
	 * removes deleted methods' method taint graphs. Deleted methods are defined as all those methods for which we have
	 * taint graphs but no CFGs anymore in them.
	 */
	private void removeGraphsForDeletedMethods(String uniformPath, List<ControlFlowGraph> changedGraphs) {
		// Keys have the form uniformPath#methodName, matching the prefix searched in the index
		// below.
		Set<String> changedKeys = changedGraphs.stream().map(cfg -> uniformPath + "#" + cfg.getMethodName())
				.collect(Collectors.toSet());

		try {
			Set<String> presentKeys = methodTaintGraphIndex.getEntriesStartingWith(uniformPath + "#").stream()
					.map(Pair::getFirst).collect(Collectors.toSet());

			// For example, if the index holds p#a and p#b but only a CFG for a remains, only p#b
			// is removed.
			methodTaintGraphIndex.removeValues(
					new ArrayList<>(CollectionUtils.differenceSet(presentKeys, changedKeys)));
		} catch (StorageException e) {
			// A storage failure is only logged, and the element still counts as processed.
			getLogger().error("Failed to delete method taint graphs for deleted methods.", e);
		}
	}

	/**
	 * Performs the taint analysis for a single cfg
	 */
	private void analyzeControlFlowGraph(ITokenElement element, ControlFlowGraph cfg) {
		// Built before the try so the error handler below can use it.
		String memoryErrorMessage = "Taint propagation analysis failed badly in element " + element.getUniformPath()
				+ ", method " + cfg.getMethodName();
		try {
			// A too-complex method gets a finding that states the reason, and no graph is
			// generated for it.
			Optional<String> message = getMessageIfTooComplex(cfg);
			if (message.isPresent()) {
				getLogger().warn("ignoring CFG for " + cfg.getMethodName() + " since it is too complex. "
						+ message.get());
				createFinding(element, cfg, message.get());
				return;
			}

			if (TaintAnalysisUtils.detailedTaintAnalysisLoggingEnabled()) {
				getLogger().debug("Creating MethodTaintGraph for method " + cfg.getMethodName());
			}

			// A new analysis object is created for each CFG, so no per-method state carries over.
			var analysis = new MethodTaintGraphGenerationAnalysis(methodTaintGraphIndex, commit.getTimestamp(), options);

			analysis.analyze(element, cfg, null, getLogger());
			// An aborted analysis is recorded as a finding for the method.
			if (analysis.analysisAbortMessage.isPresent()) {
				createFinding(element, cfg, analysis.analysisAbortMessage.get());
			}
		} catch (Exception e) {
			// a failure in a single method must not abort the processing of the element
			getLogger().error("Taint propagation analysis failed badly in element " + element.getUniformPath()
					+ ", method " + cfg.getMethodName(), e);
		} catch (OutOfMemoryError | StackOverflowError e) {
			// These errors are not Exceptions, so the catch above misses them; they are logged and
			// rethrown, which ends the whole run.
			getLogger().error(memoryErrorMessage, e);
			throw e;
		}
	}

	/**
	 * Creates and attaches a finding
	 */
	private void createFinding(ITokenElement element, ControlFlowGraph cfg, String message) throws SolmeRioException {
		ElementLocation location;
		// A synthetic root or a root without tokens gives no token range, so the finding points at
		// the whole element.
		if (cfg.getRoot().isSynthetic() || cfg.getRoot().getTokens().isEmpty()) {
			location = new ElementLocation(element.getLocation(), element.getUniformPath());
		} else {
			location = TaintAnalysisUtils.createLocationForTokens(cfg.getRoot().getTokens(), element);
		}
		FindingReport report = NodeUtils.getFindingReport(NodeUtils.getRootNode(element));
		FindingCategory category = report.getOrCreateCategory("Dataflow");
		FindingGroup group = category.getOrCreateFindingGroup(FINDINGS_GROUP);
		IndexFinding finding = new IndexFinding(FindingUtils.createAndAttachFinding(group, message, element,
				location, "Dataflow Findings"));
		// Findings gather per uniform path across all elements and are written only in finish.
		findings.putIfAbsent(element.getUniformPath(), new ArrayList<>());
		findings.get(element.getUniformPath()).add(finding);
	}

	/**
	 * Checks if the method exceeds one of our complexity thresholds. Returns a message describing the exceeded
	 * threshold, or an empty optional otherwise.
	 */
	private static Optional<String> getMessageIfTooComplex(ControlFlowGraph current) {
		// Fixed thresholds; the checks below run in order and the first one exceeded gives the
		// message.
		int minStatementCountForComplexMethods = 50;
		double maxInvocationPercentage = 90;
		int maxStatements = 3000;
		int maxStatementFieldProduct = 20000;
		long maxFieldsStatementsComplexityProduct = 50000;

		List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(current.getEntities(),
				EShallowEntityType.STATEMENT);
		int statementCount = statements.size();
		// For example, a method with 49 statements is never reported, whatever its fields or
		// complexity.
		if (statementCount < minStatementCountForComplexMethods) {
			// short methods are never considered too complex
			return Optional.empty();
		}

		// Counts statements whose own start tokens parse as an ABAP method call.
		long invocationStatements = statements.stream()
				.filter(statement -> AbapMethodCallRecognizer.parse(statement.ownStartTokens()).isPresent())
				.count();
		int complexity = CyclomaticComplexityAnalyzer.computeComplexity(current.getEntities()) + 1;
		// For example, 91 calls among 100 statements give 91%, which exceeds 90; exactly 90% does
		// not.
		if (invocationStatements * 100.0 / statementCount > maxInvocationPercentage) {
			return Optional.of("Long method where over " + maxInvocationPercentage + "% of statements are invocation "
					+ "statements.");
		}

		// For example, 10 fields times 2001 statements gives 20010, which exceeds 20000.
		if (current.getUsedGlobalVariables().size() * statementCount > maxStatementFieldProduct) {
			return Optional.of("Many used field variables (" + current.getUsedGlobalVariables().size()
					+ ") AND many statements (" + statementCount
					+ "). Product of these values is greater than " + maxStatementFieldProduct);
		}

		// For example, 5 fields times 100 calls times a complexity of 101 gives 50500, which
		// exceeds 50000; the count of calls is a long, so the product is a long.
		if (current.getUsedGlobalVariables().size() * invocationStatements * complexity > maxFieldsStatementsComplexityProduct) {
			return Optional.of("Many used field variables (" + current.getUsedGlobalVariables().size()
					+ ") AND many invocation statements (" + invocationStatements + ") AND high complexity ("
					+ complexity + "). Product of these values is greater than "
					+ maxFieldsStatementsComplexityProduct);
		}

		// Checked last, so a long method that also breaks an earlier limit is reported with that
		// earlier reason.
		if (statementCount > maxStatements) {
			return Optional.of("Very long method (statementCount=" + statementCount
					+ " > " + maxStatements);
		}

		return Optional.empty();
	}

	@Override
	protected void setUp(ITokenResource root) throws SolmeRioException {
		// Each deleted path gets a "#" appended so that the prefix removal only matches graphs of
		// that exact path.
		super.setUp(root);
		// remove deleted method taint graphs
		List<String> deleted = changes.getDeletedKeysAsStrings().stream().map(name -> name + "#")
				.collect(Collectors.toList());
		methodTaintGraphIndex.removeEntriesStartingWith(deleted);

		// clean all old findings for deleted files
		findingsIndex.removeFindings(FINDINGS_PARTITION, changes.getDeletedKeysAsStrings());
	}

	@Override
	protected void finish(ITokenResource root) throws SolmeRioException {
		// Runs after all elements; the barrier index is updated before the accumulated findings
		// replace the partition's contents.
		super.finish(root);
		barrierIndex.modifyIndex(commit);

		findingsIndex.setFindings(FINDINGS_PARTITION, new PairList<>(findings),
				findingsSchemaIndex.getFindingsSchema());
	}

	/**
	 * No keys are returned.
	 */
	protected String[] getKeys() {
		return new String[0];
	}
}
