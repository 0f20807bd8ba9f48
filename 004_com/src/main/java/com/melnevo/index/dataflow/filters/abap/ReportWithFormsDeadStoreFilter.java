/*
 * Suppresses every finding when the graph belongs to a report and the file holds more than one
 * METHOD entity. isFiltered combines isReport, which reads the subtype of the graph's first
 * entity, with containsSubroutines, which counts METHOD entities across the file's entity tree.
 * The statement and variable play no part, so the decision is the same for every finding in that
 * graph.
 */
package com.melnevo.index.dataflow.filters.abap;

import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;

public class ReportWithFormsDeadStoreFilter implements IFalsePositiveFilter {

    @Override
    public boolean isFiltered(TokenElementInfo node, List<ShallowEntity> fileEntities,
            ControlFlowGraph controlFlowGraph, ControlFlowNode statement, String variable) {

        return isReport(controlFlowGraph.getEntities()) && containsSubroutines(fileEntities);
    }

    /** Returns whether the first executable entity of the cfg is a report. */
    private static boolean isReport(List<ShallowEntity> executableEntities) {
        // The emptiness check guards get(0). The comparison ignores case, so a subtype of REPORT
        // also matches.
        return !executableEntities.isEmpty() && executableEntities.get(0).getSubtype().equalsIgnoreCase("report");
    }

    private static boolean containsSubroutines(List<ShallowEntity> fileEntities) {
        // Needs at least two METHOD entities: a file with exactly one is not filtered.
        return ShallowEntityTraversalUtils.listEntitiesOfType(fileEntities, EShallowEntityType.METHOD).size() > 1;
    }
}
