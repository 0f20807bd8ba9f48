package com.melnevo.index.dataflow;

import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.ListMap;

/** A dataflow analysis that analyzes one control flow graph of an element and creates findings. */
public interface IDataflowAnalysis {

	/**
	 * Analyzes the control flow graph of the element and returns the findings (by uniform path) that none of the
	 * filters suppresses.
	 */
	ListMap<String, IndexFinding> analyze(TokenElementInfo element, ControlFlowGraph controlFlowGraph,
			List<IFalsePositiveFilter> filters, ISolmeRioLogger logger, List<ShallowEntity> fileEntities)
			throws SolmeRioException;
}
