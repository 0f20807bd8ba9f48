/*
 * Only the first definition in the statement that writes the named variable is examined. Its write
 * type decides whether the version check in FalsePositiveFilterUtils runs at all.
 */
package com.melnevo.index.dataflow.filters;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Marks definitions of a variable with a value or null as false positives if
 * the variable has more than one version.
 */
public class TrivialVariableDefinitionDeadStoreFilter implements IFalsePositiveFilter {

    @Override
    public boolean isFiltered(TokenElementInfo node, List<ShallowEntity> fileEntities,
            ControlFlowGraph controlFlowGraph, ControlFlowNode statement, String variable) {
        // Each definition's changed variable is compared by exact name with the flagged variable.
        for (VariableWrite write : statement.getReadWriteInfo().getDefinitions()) {
            if (write.getChangedVariable().equals(variable)) {
                if (write.getType() == VariableWrite.EVariableWriteType.VALUE
                        || write.getType() == VariableWrite.EVariableWriteType.NULL) {
                    return FalsePositiveFilterUtils.hasMoreThanOneVersion(statement, variable);
                }
                // Any other write kind keeps the finding. Definitions after this first match are
                // not looked at.
                return false;
            }
        }
        return false;
    }
}
