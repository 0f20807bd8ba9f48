package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.cs.CsCheckUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Defs-Dead Store False Positive filter for C# delegates. Dead stores on
 * parameters of methods that are referred to by their name in a statement of
 * the file are filtered. Example: parameter 'sender' in 'run(Object sender,
 * EventArgs e)', which is not used in the method but required by the delegate
 * signature.
 *
 */
public class CsDelegateParameterFilter implements IFalsePositiveFilter {

    @Override
    public boolean isFiltered(TokenElementInfo element, List<ShallowEntity> entities, ControlFlowGraph controlFlowGraph, ControlFlowNode statement, String variable) {
        // Every identifier among the root node's tokens is treated as a possible parameter name,
        // so type names in the signature are included too.
        Set<String> parameters = new HashSet<>(
                TokenStreamUtils.getTokenTextsByType(controlFlowGraph.getRoot().getTokens(), ETokenType.IDENTIFIER));
        if (!parameters.contains(variable)) {
            return false;
        }

        // Only the name is compared. A method of that name referenced by any statement anywhere in
        // the file qualifies.
        Set<String> possibleReferences = getPossibleMethodReferences(entities);
        return possibleReferences.contains(controlFlowGraph.getMethodName());
    }

    private Set<String> getPossibleMethodReferences(List<ShallowEntity> entities) {
        List<IToken> tokens = new ArrayList<>();
        getAllStatementTokens(entities, tokens);

        // Only the keys, the referenced names, are used. The integer values are discarded.
        SetMap<String, Integer> possibleReferences = new SetMap<>();
        CsCheckUtils.retrieveMethodReferences(tokens, possibleReferences);
        return possibleReferences.getKeys();
    }

    /**
     * Recurses into all children, so nested statements also contribute tokens. Non-statement
     * entities contribute only through their children.
     */
    private void getAllStatementTokens(List<ShallowEntity> entities, List<IToken> tokens) {
        for (ShallowEntity entity : entities) {
            if (entity.getType().equals(EShallowEntityType.STATEMENT)) {
                // Only the statement's own start tokens are collected, not its full token range.
                tokens.addAll(entity.ownStartTokens());
            }
            if (entity.hasChildren()) {
                getAllStatementTokens(entity.getChildren(), tokens);
            }
        }
    }

}
