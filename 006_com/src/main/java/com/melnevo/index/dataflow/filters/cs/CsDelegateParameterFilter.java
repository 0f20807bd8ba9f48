/*
 * Decides whether a finding on a variable is dropped because the variable is an identifier of a
 * method or lambda that is referenced from elsewhere. isFiltered first requires the variable to
 * appear among the identifier tokens of the control flow graph's root node. It then gathers method
 * references from the start tokens of every statement in the given entities, grouped by the joined
 * names of their enclosing classes. The finding is filtered only when the current method's key,
 * built the same way plus its method name, is among those references.
 */
package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.cs.CsCheckUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Filters findings which correspond to parameters of a method or a lambda function
 * that is referenced elsewhere
 */
public class CsDelegateParameterFilter implements IFalsePositiveFilter {

    /**
     * Joins class names, and the method name, into a single key. Reference keys and the current
     * method's key are both built with it, so they must agree.
     */
    private static final String SEPARATOR = "-";

    @Override
    public boolean isFiltered(TokenElementInfo element, List<ShallowEntity> entities,
                              ControlFlowGraph controlFlowGraph, ControlFlowNode statement, String variable) {
        // Collects the text of every identifier token of the root node. A variable not among them
        // returns false before any reference lookup.
        Set<String> parameters = new HashSet<>(TokenStreamUtils.getTokenTextsByType(controlFlowGraph.getRoot()
                        .getTokens(),
                ETokenType.IDENTIFIER));
        if (!parameters.contains(variable)) {
            return false;
        }
        // Rebuilt from all entities on every call.
        Set<String> possibleReferences = getPossibleMethodReferences(entities);
        // if the current method or lambda is referenced somewhere, the finding is
        // filtered
        List<String> outerClassNames = ShallowEntityTraversalUtils
                .getAllOuterClassNames(controlFlowGraph.getEntities().get(0));
        // For a method Bar in a single class Foo, the key becomes "Foo-Bar".
        outerClassNames.add(controlFlowGraph.getMethodName());
        // Only an exact key match filters the finding.
        return possibleReferences.contains(String.join(SEPARATOR, outerClassNames));
    }

    /**
     * Returns only the keys of the SetMap. The line numbers stored with each key are dropped.
     */
    private Set<String> getPossibleMethodReferences(List<ShallowEntity> entities) {
        Map<String, List<IToken>> tokenMap = new HashMap<>();
        getAllStatementTokens(entities, tokenMap);
        // this is a best effort, so the line number is not important and not used.
        SetMap<String, Integer> possibleReferences = new SetMap<>();
        tokenMap.forEach(
                (className, tokens) -> CsCheckUtils.retrieveMethodReferences(className, tokens, possibleReferences));

        return possibleReferences.getKeys();
    }

    /**
     * Fills the map from joined outer class names to the start tokens of every statement entity
     * found in the given entities.
     */
    private void getAllStatementTokens(List<ShallowEntity> entities, Map<String, List<IToken>> tokens) {
        for (ShallowEntity statementEntity : ShallowEntityTraversalUtils
                .listEntitiesOfType(entities, EShallowEntityType.STATEMENT)) {
            String className = String.join(SEPARATOR,
                    ShallowEntityTraversalUtils.getAllOuterClassNames(statementEntity));
            // Creates the list once per class, so statements of the same class append to one
            // shared token list.
            tokens.putIfAbsent(className, new ArrayList<>());
            tokens.get(className).addAll(statementEntity.ownStartTokens());
        }
    }
}
