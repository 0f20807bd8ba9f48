/*
 * Suppresses a finding when the statement's text after its first EQ token, without a trailing
 * semicolon, exactly equals one of the configured values. isFiltered asks getRightSide for that
 * text and looks it up in the set built by the constructor. The element, entities, graph and
 * variable arguments play no part.
 */
package com.melnevo.index.dataflow.filters;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;

public class TrivialValueDeadStoreFilter implements IFalsePositiveFilter {

    /**
     * Exact right-hand-side texts to suppress. Duplicates in the constructor list collapse into
     * one entry.
     */
    private HashSet<String> ignoredValues;

    public TrivialValueDeadStoreFilter(List<String> ignoredValues) {
        this.ignoredValues = new HashSet<String>(ignoredValues);
    }

    @Override
    public boolean isFiltered(TokenElementInfo element, List<ShallowEntity> entities, ControlFlowGraph controlFlowGraph, ControlFlowNode statement, String variable) {

        Optional<String> rightSide = getRightSide(statement);
        if (rightSide.isPresent() && ignoredValues.contains(rightSide.get())) {
            return true;
        }

        return false;
    }

    private static Optional<String> getRightSide(ControlFlowNode statement) {
        List<IToken> tokens = new ArrayList<IToken>(statement.getTokens());
        int indexOfFirstEq = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.EQ);
        // A statement with no EQ token has no right side, so nothing is filtered for it.
        if (indexOfFirstEq == -1) {
            return Optional.empty();
        }

        // Drops every token up to and including the first EQ, so for x = 0 ; the list keeps only 0
        // and ;.
        tokens.removeAll(tokens.subList(0, indexOfFirstEq + 1));

        // The semicolon is stripped so the joined text can equal a configured entry such as 0
        // rather than 0;.
        tokens = TokenStreamUtils.removeAtEnd(tokens, ETokenType.SEMICOLON);

        return Optional.of(TokenStreamTextUtils.concatTokenTexts(tokens));
    }
}
