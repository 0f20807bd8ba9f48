package com.melnevo.index.dataflow;

import com.melnevo.index.dataflow.DataflowAnalysisResult.Facts;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Base class of dataflow analyses whose state at a node (see {@link PathSensitiveAnalysisState}) holds a value per
 * variable and the variables null-checked by the conditions on every path to the node. The states are computed with
 * a work list until they are stable: the state entering a node joins (with the {@link #getLattice() lattice}) the
 * states leaving its neighbours against the {@link #getDirection() direction}. The facts of the result are the values
 * entering each node.
 *
 * @param <V>
 *            the type of the values
 */
public abstract class PathSensitiveDataflowAnalysisBase<V> implements IDataflowAnalysis {

	/** The maximal number of node visits per node before the analysis gives up (guards against non-monotone transfers). */
	private static final int MAX_VISITS_PER_NODE = 100;

	/** Returns the direction in which the analysis traverses the graph. */
	public abstract EDirection getDirection();

	/** Returns the values of the variables leaving the block, given the state entering it. */
	protected abstract Map<String, V> transformValues(ControlFlowNode block, PathSensitiveAnalysisState<V> state);

	/** Returns the lattice that joins the values. */
	protected abstract ILattice<V> getLattice();

	/** Creates the creator of the findings of the analysis results. */
	public abstract IDataflowFindingsCreator<DataflowAnalysisResult<String, V>> createFindingsCreator(
			List<IFalsePositiveFilter> filters);

	/** {@inheritDoc} */
	@Override
	public ListMap<String, IndexFinding> analyze(TokenElementInfo element, ControlFlowGraph controlFlowGraph,
			List<IFalsePositiveFilter> filters, ISolmeRioLogger logger, List<ShallowEntity> fileEntities)
			throws SolmeRioException {
		Facts<String, V> facts = new Facts<>();
		computeFacts(controlFlowGraph, facts, logger);
		return createFindingsCreator(filters).createFindings(element,
				new DataflowAnalysisResult<>(controlFlowGraph, facts), fileEntities,
				new StringOffsetTransformer(element.getFilterDeletions()), new LineOffsetConverter(element.getText()));
	}

	/** Computes the states of the nodes of the graph and stores the entering values as facts. */
	private void computeFacts(ControlFlowGraph graph, Facts<String, V> facts, ISolmeRioLogger logger) {
		List<ControlFlowNode> nodes = graph.listDepthFirst();
		boolean forward = getDirection() == EDirection.FORWARD;
		Map<ControlFlowNode, PathSensitiveAnalysisState<V>> outStates = new IdentityHashMap<>();
		Map<ControlFlowNode, PathSensitiveAnalysisState<V>> inStates = new IdentityHashMap<>();
		Map<ControlFlowNode, Integer> visits = new IdentityHashMap<>();

		// backward analyses start at the end of the depth-first order, so the exits come first
		Deque<ControlFlowNode> workList = new ArrayDeque<>();
		for (int i = 0; i < nodes.size(); i++) {
			workList.add(nodes.get(forward ? i : nodes.size() - 1 - i));
		}
		Set<ControlFlowNode> queued = Collections.newSetFromMap(new IdentityHashMap<>());
		queued.addAll(nodes);
		while (!workList.isEmpty()) {
			ControlFlowNode node = workList.removeFirst();
			queued.remove(node);
			int nodeVisits = visits.merge(node, 1, Integer::sum);
			if (nodeVisits > MAX_VISITS_PER_NODE) {
				logger.warn("Dataflow analysis did not converge in " + graph.getMethodName() + "; results are partial");
				break;
			}
			PathSensitiveAnalysisState<V> inState = joinIncoming(forward ? node.getPredecessors() : node.getSuccessors(),
					outStates);
			inStates.put(node, inState);
			Set<String> nullChecked = new HashSet<>(inState.getNullCheckedVariables());
			if (node.getCondition() != null) {
				nullChecked.addAll(node.getCondition().getNullCheckedVariables());
			}
			PathSensitiveAnalysisState<V> outState = new PathSensitiveAnalysisState<>(transformValues(node, inState),
					nullChecked);
			if (!outState.equals(outStates.get(node))) {
				outStates.put(node, outState);
				for (ControlFlowNode next : forward ? node.getSuccessors() : node.getPredecessors()) {
					if (queued.add(next)) {
						workList.addLast(next);
					}
				}
			}
		}

		for (Map.Entry<ControlFlowNode, PathSensitiveAnalysisState<V>> entry : inStates.entrySet()) {
			for (Map.Entry<String, V> value : entry.getValue().getValueState().entrySet()) {
				facts.setValue(entry.getKey(), value.getKey(), value.getValue());
			}
		}
	}

	/**
	 * Returns the state entering a node: the values of the neighbours' leaving states joined per variable and the
	 * variables null-checked on all of them. Neighbours not yet computed are left out.
	 */
	private PathSensitiveAnalysisState<V> joinIncoming(List<ControlFlowNode> neighbours,
			Map<ControlFlowNode, PathSensitiveAnalysisState<V>> outStates) {
		Map<String, V> values = new HashMap<>();
		Set<String> nullChecked = null;
		for (ControlFlowNode neighbour : neighbours) {
			PathSensitiveAnalysisState<V> state = outStates.get(neighbour);
			if (state == null) {
				continue;
			}
			for (Map.Entry<String, V> entry : state.getValueState().entrySet()) {
				values.put(entry.getKey(), getLattice().join(values.get(entry.getKey()), entry.getValue()));
			}
			if (nullChecked == null) {
				nullChecked = new HashSet<>(state.getNullCheckedVariables());
			} else {
				nullChecked.retainAll(state.getNullCheckedVariables());
			}
		}
		return new PathSensitiveAnalysisState<>(values, nullChecked == null ? Collections.emptySet() : nullChecked);
	}
}
