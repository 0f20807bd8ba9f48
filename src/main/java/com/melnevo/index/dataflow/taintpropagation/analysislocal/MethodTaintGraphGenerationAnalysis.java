package com.melnevo.index.dataflow.taintpropagation.analysislocal;

import com.melnevo.index.configuration.ETaintAnalysisOptions;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodTaintGraphIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraph;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

/**
 * Generates the {@link MethodTaintGraph} of one method from its control flow graph and stores it in the index under
 * <code>path#method</code>. A forward may-analysis tracks for each variable the sources (parameters and used fields)
 * its value may stem from: a copy takes the sources of the copied variable, a literal or new object has none, any
 * other value the sources of all variables the statement reads. The sources read by a <code>return</code> flow into
 * the return value, those of a write to a field into the field, those read by a statement with a call into the
 * called method.
 */
public class MethodTaintGraphGenerationAnalysis {

	/** Most node visits per method before the analysis aborts. */
	private static final int MAX_ITERATIONS = 100000;

	/** The node visits of the fixpoint iteration per analyzed method, for debugging. */
	public static final Map<String, Integer> debugAnalysisIterationPerMethod = new ConcurrentHashMap<>();

	/** The reason the last analysis aborted without a graph, if it did. */
	public Optional<String> analysisAbortMessage = Optional.empty();

	/** The index the graphs are stored in. */
	private final MethodTaintGraphIndex methodTaintGraphIndex;

	/** The time of the commit the graphs are generated for. */
	private final long timestamp;

	/** Constructor; none of the options changes the graph generation. */
	public MethodTaintGraphGenerationAnalysis(MethodTaintGraphIndex methodTaintGraphIndex, long timestamp,
			EnumSet<ETaintAnalysisOptions> options) {
		this.methodTaintGraphIndex = methodTaintGraphIndex;
		this.timestamp = timestamp;
	}

	/**
	 * Generates and stores the graph of the method, or sets {@link #analysisAbortMessage}. The graph generation
	 * creates no findings, so the filters of the dataflow analyses (may be null) are not applied.
	 */
	public void analyze(ITokenElement element, ControlFlowGraph cfg, List<IFalsePositiveFilter> filters,
			ISolmeRioLogger logger) throws StorageException {
		analysisAbortMessage = Optional.empty();
		String key = element.getUniformPath() + "#" + cfg.getMethodName();
		Map<ControlFlowNode, Map<String, Set<String>>> entryStates = new IdentityHashMap<>();
		Map<String, Set<String>> initial = new HashMap<>();
		for (String field : cfg.getUsedGlobalVariables()) {
			initial.put(field, new HashSet<>(Set.of(field)));
		}
		for (VariableWrite parameter : cfg.getRoot().getReadWriteInfo().getAllWrites()) {
			initial.put(parameter.getChangedVariable(), new HashSet<>(Set.of(parameter.getChangedVariable())));
		}
		MethodTaintGraph graph = new MethodTaintGraph(timestamp);
		Deque<ControlFlowNode> worklist = new ArrayDeque<>();
		for (ControlFlowNode successor : cfg.getRoot().getSuccessors()) {
			join(entryStates, successor, initial, worklist);
		}
		int iterations = 0;
		while (!worklist.isEmpty()) {
			if (++iterations > MAX_ITERATIONS) {
				analysisAbortMessage = Optional.of("Taint graph generation did not converge within " + MAX_ITERATIONS
						+ " iterations.");
				logger.warn(analysisAbortMessage.get() + " Method " + key);
				return;
			}
			ControlFlowNode node = worklist.poll();
			Map<String, Set<String>> exitState = transfer(node, entryStates.get(node), cfg.getUsedGlobalVariables(),
					graph);
			for (ControlFlowNode successor : node.getSuccessors()) {
				join(entryStates, successor, exitState, worklist);
			}
		}
		debugAnalysisIterationPerMethod.put(key, iterations);
		methodTaintGraphIndex.setValue(key, graph);
	}

	/** Adds the state to the entry state of the node; queues the node if its entry state grew. */
	private static void join(Map<ControlFlowNode, Map<String, Set<String>>> entryStates, ControlFlowNode node,
			Map<String, Set<String>> state, Deque<ControlFlowNode> worklist) {
		Map<String, Set<String>> entryState = entryStates.get(node);
		boolean changed = entryState == null;
		if (entryState == null) {
			entryState = new HashMap<>();
			entryStates.put(node, entryState);
		}
		for (Map.Entry<String, Set<String>> entry : state.entrySet()) {
			changed |= entryState.computeIfAbsent(entry.getKey(), key -> new HashSet<>()).addAll(entry.getValue());
		}
		if (changed && !worklist.contains(node)) {
			worklist.add(node);
		}
	}

	/** Returns the state after the node and adds the flows of the node into its sinks to the graph. */
	private static Map<String, Set<String>> transfer(ControlFlowNode node, Map<String, Set<String>> entryState,
			Set<String> fields, MethodTaintGraph graph) {
		Set<String> readSources = new HashSet<>();
		for (String read : node.getReadWriteInfo().getReads()) {
			readSources.addAll(entryState.getOrDefault(read, Set.of()));
		}
		Map<String, Set<String>> exitState = new HashMap<>(entryState);
		for (VariableWrite write : node.getReadWriteInfo().getAllWrites()) {
			Set<String> sources = new HashSet<>();
			if (write.getType() == VariableWrite.EVariableWriteType.VARIABLE) {
				sources.addAll(entryState.getOrDefault(write.getValueVariable(), Set.of()));
			} else if (write.getType() == VariableWrite.EVariableWriteType.OTHER) {
				sources.addAll(readSources);
			}
			exitState.put(write.getChangedVariable(), sources);
			if (fields.contains(write.getChangedVariable())) {
				graph.addFlows(sources, "field:" + write.getChangedVariable());
			}
		}
		List<IToken> tokens = node.getTokens();
		if (!tokens.isEmpty() && "return".equals(tokens.get(0).getText())) {
			graph.addFlows(readSources, MethodTaintGraph.RETURN_SINK);
		}
		for (int i = 0; i + 1 < tokens.size(); i++) {
			if (tokens.get(i).getType() == ETokenType.IDENTIFIER && tokens.get(i + 1).getType() == ETokenType.LPAREN) {
				graph.addFlows(readSources, "call:" + tokens.get(i).getText());
			}
		}
		return exitState;
	}
}
