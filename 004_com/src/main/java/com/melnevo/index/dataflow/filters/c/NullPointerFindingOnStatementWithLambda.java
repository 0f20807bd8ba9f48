/*
 * Finds the simple statement entity whose own start tokens contain the flagged node's first token,
 * and suppresses the finding if that entity has a direct child with subtype lambda or lambda
 * expression. Only STATEMENT entities are scanned, and the search ends at the first matching
 * simple statement.
 */
package com.melnevo.index.dataflow.filters.c;

import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Filters null-pointer findings on statements that contain a lambda
 * expression.
 */
public class NullPointerFindingOnStatementWithLambda implements IFalsePositiveFilter {

    @Override
    public boolean isFiltered(TokenElementInfo element, List<ShallowEntity> entities, ControlFlowGraph controlFlowGraph,
            ControlFlowNode statement, String variable) {

        for (ShallowEntity shallowEntity : ShallowEntityTraversalUtils.listEntitiesOfType(entities, EShallowEntityType.STATEMENT)) {
            // Matching on the node's first token links the control flow node to its shallow
            // entity. get(0) needs the node to have at least one token.
            if (shallowEntity.getSubtype().equals("simple statement")
                    && shallowEntity.ownStartTokens().contains(statement.getTokens().get(0))) {
                // Only direct children are checked, not deeper descendants.
                if (shallowEntity.getChildren()
                        .stream()
                        .anyMatch(x -> "lambda".equals(x.getSubtype()) || "lambda expression".equals(x.getSubtype()))) {
                    return true;
                }
                // If the matching statement has no lambda child, the search ends here without
                // filtering.
                break;
            }
        }

        return false;
    }

}
