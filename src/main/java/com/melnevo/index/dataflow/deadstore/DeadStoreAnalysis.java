package com.melnevo.index.dataflow.deadstore;

import com.melnevo.index.dataflow.DataflowAnalysisResult;
import com.melnevo.index.dataflow.DataflowAnalysisResult.Facts;
import com.melnevo.index.dataflow.IDataflowAnalysis;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Backward liveness analysis: a value written to a variable is live if some path from the write reads the variable
 * before writing it again (or the variable is a used global variable, which stays live at the exits); otherwise the
 * store is dead. The facts give the liveness of each variable written at a node, right after the node.
 */
public class DeadStoreAnalysis implements IDataflowAnalysis {

	/** The liveness of a written value. */
	public enum ELiveness {

		/** The value may be read later. */
		LIVE,

		/** The value is never read. */
		DEAD
	}

	/** {@inheritDoc} */
	@Override
	public ListMap<String, IndexFinding> analyze(TokenElementInfo element, ControlFlowGraph controlFlowGraph,
			List<IFalsePositiveFilter> filters, ISolmeRioLogger logger, List<ShallowEntity> fileEntities)
			throws SolmeRioException {
		Facts<String, ELiveness> facts = new Facts<>();
		computeFacts(controlFlowGraph, facts);
		DataflowAnalysisResult<String, ELiveness> result = new DataflowAnalysisResult<>(controlFlowGraph, facts);
		return new DeadStoreAnalysisFindingsCreator(filters).createFindings(element, result, fileEntities,
				new StringOffsetTransformer(element.getFilterDeletions()), new LineOffsetConverter(element.getText()));
	}

	/** Computes the liveness of the writes of the graph and of the graphs of its lambdas. */
	private static void computeFacts(ControlFlowGraph graph, Facts<String, ELiveness> facts) {
		List<ControlFlowNode> nodes = graph.listDepthFirst();
		Map<ControlFlowNode, Set<String>> liveIn = new IdentityHashMap<>();
		Map<ControlFlowNode, Set<String>> liveOut = new IdentityHashMap<>();
		for (ControlFlowNode node : nodes) {
			liveIn.put(node, new HashSet<>());
		}

		Deque<ControlFlowNode> workList = new ArrayDeque<>(nodes);
		Set<ControlFlowNode> queued = Collections.newSetFromMap(new IdentityHashMap<>());
		queued.addAll(nodes);
		while (!workList.isEmpty()) {
			ControlFlowNode node = workList.removeLast();
			queued.remove(node);
			Set<String> out = computeLiveOut(graph, node, liveIn);
			liveOut.put(node, out);
			Set<String> in = new HashSet<>(out);
			for (VariableWrite write : node.getReadWriteInfo().getAllWrites()) {
				in.remove(write.getChangedVariable());
			}
			in.addAll(getReads(node));
			if (!in.equals(liveIn.get(node))) {
				liveIn.put(node, in);
				for (ControlFlowNode predecessor : node.getPredecessors()) {
					if (liveIn.containsKey(predecessor) && queued.add(predecessor)) {
						workList.add(predecessor);
					}
				}
			}
		}

		for (ControlFlowNode node : nodes) {
			Set<String> out = liveOut.get(node);
			for (VariableWrite write : node.getReadWriteInfo().getAllWrites()) {
				String variable = write.getChangedVariable();
				facts.setValue(node, variable, out.contains(variable) ? ELiveness.LIVE : ELiveness.DEAD);
			}
			for (ControlFlowGraph lambda : node.getLambdas()) {
				computeFacts(lambda, facts);
			}
		}
	}

	/** Returns the variables live after the node: those live before a successor, or the used globals at an exit. */
	private static Set<String> computeLiveOut(ControlFlowGraph graph, ControlFlowNode node,
			Map<ControlFlowNode, Set<String>> liveIn) {
		Set<String> out = new HashSet<>();
		if (node.getSuccessors().isEmpty()) {
			out.addAll(graph.getUsedGlobalVariables());
		}
		for (ControlFlowNode successor : node.getSuccessors()) {
			Set<String> successorLiveIn = liveIn.get(successor);
			if (successorLiveIn != null) {
				out.addAll(successorLiveIn);
			}
		}
		return out;
	}

	/**
	 * Returns the variables the node reads, including the values it copies and the variables read in the graphs of
	 * its lambdas (which may run later and so keep captured values live).
	 */
	private static Set<String> getReads(ControlFlowNode node) {
		Set<String> reads = new HashSet<>(node.getReadWriteInfo().getReads());
		for (VariableWrite write : node.getReadWriteInfo().getAllWrites()) {
			if (write.getValueVariable() != null) {
				reads.add(write.getValueVariable());
			}
		}
		for (ControlFlowGraph lambda : node.getLambdas()) {
			for (ControlFlowNode lambdaNode : lambda.listDepthFirst()) {
				reads.addAll(getReads(lambdaNode));
			}
		}
		return reads;
	}
}
