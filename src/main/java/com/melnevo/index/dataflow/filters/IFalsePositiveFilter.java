package com.melnevo.index.dataflow.filters;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * A filter that suppresses dataflow findings that are known to be false positives.
 */
public interface IFalsePositiveFilter {

	/**
	 * Returns whether the finding for the given variable at the given control flow node is a false positive and must
	 * not be reported.
	 */
	boolean isFiltered(TokenElementInfo element, List<ShallowEntity> fileEntities, ControlFlowGraph controlFlowGraph,
			ControlFlowNode statement, String variable);
}
