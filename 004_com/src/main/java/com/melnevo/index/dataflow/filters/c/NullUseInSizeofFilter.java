/*
 * Suppresses a finding when some occurrence of the variable's text in the statement is the operand
 * of sizeof(*x) or sizeof *x. Each index returned by findAll is tested against two token-type
 * sequences, each started at an offset that lines its IDENTIFIER slot up with the variable.
 */
package com.melnevo.index.dataflow.filters.c;

import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * False positives caused by patterns in C/C++ like <code>
 * sizeof(*pointer)
 * </code> which do not actually access the pointer.
 */
public class NullUseInSizeofFilter implements IFalsePositiveFilter {

    /**
     * The IDENTIFIER is the fourth of five types. For sizeof ( * p ) with p at index 7, the check
     * starts at 7 - 3 = 4.
     */
    private static final ETokenType[] SIZEOF_SEQUENCE_WITH_PARENTHESES = new ETokenType[] { ETokenType.SIZEOF,
            ETokenType.LPAREN, ETokenType.MULT, ETokenType.IDENTIFIER, ETokenType.RPAREN };

    /**
     * The IDENTIFIER comes last of three types, so for sizeof * p with p at index 5 the check
     * starts at 5 - 2 = 3.
     */
    private static final ETokenType[] SIZEOF_SEQUENCE_WITHOUT_PARENTHESES = new ETokenType[] { ETokenType.SIZEOF,
            ETokenType.MULT, ETokenType.IDENTIFIER };

    @Override
    public boolean isFiltered(TokenElementInfo element, List<ShallowEntity> entities, ControlFlowGraph controlFlowGraph,
            ControlFlowNode statement, String variable) {

        List<IToken> tokens = statement.getTokens();
        for (int variableIndex : TokenStreamTextUtils.findAll(tokens, variable)) {
            // Either form is enough, and one matching occurrence filters the whole statement.
            if (TokenStreamUtils.hasTokenTypeSequence(tokens, variableIndex - 3, SIZEOF_SEQUENCE_WITH_PARENTHESES)
                    || TokenStreamUtils.hasTokenTypeSequence(tokens, variableIndex - 2,
                            SIZEOF_SEQUENCE_WITHOUT_PARENTHESES)) {
                return true;
            }
        }
        return false;
    }

}
