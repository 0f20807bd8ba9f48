/*
 * Suppresses a finding only when it sits on the graph's root node and CDataflowUtils reports the
 * variable as a pointer or address parameter with a mutable value.
 */
package com.melnevo.index.dataflow.filters.c;

import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.heuristics.cpp.CDataflowUtils;
import org.solmerio.engine.index.shared.TokenElementInfo;

public class DeadStoreOnPointerParameterFilter implements IFalsePositiveFilter {

    @Override
    public boolean isFiltered(TokenElementInfo element, List<ShallowEntity> entities, ControlFlowGraph controlFlowGraph, ControlFlowNode statement, String variable) {
        // The == comparison means only the root node object qualifies. Findings on any later
        // statement of the same variable are not filtered here.
        return (statement == controlFlowGraph.getRoot() && CDataflowUtils.isPointerOrAddressParameterWithMutableValue(variable, controlFlowGraph));
    }

}
