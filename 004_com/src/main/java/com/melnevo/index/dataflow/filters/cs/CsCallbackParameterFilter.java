package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Defs-Dead Store False Positive filter for callbacks. A CFG for a method is
 * considered to be a callback if its name starts with "On", e.g.
 * "OnButtonClick".
 *
 */
public class CsCallbackParameterFilter implements IFalsePositiveFilter {

    @Override
    public boolean isFiltered(TokenElementInfo element, List<ShallowEntity> entities, ControlFlowGraph controlFlowGraph, ControlFlowNode statement, String variable) {
        // The prefix test is case-insensitive, so any method starting with "on", such as "Online",
        // counts as a callback. Every variable and statement in that method is then filtered.
        return (controlFlowGraph.getMethodName().toLowerCase().startsWith("on"));
    }

}
