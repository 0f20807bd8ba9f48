package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Defs-Dead Store False Positive filter for C#. An out-parameter passed in the
 * condition part of an if/while/etc. statement is considered used, so a dead
 * store on it is treated as a false positive.
 */
public class OutParameterInConditionFalsePositiveFilter implements IFalsePositiveFilter {

	/**
	 * Matches "out x" followed by ',' or ')', which covers any argument position. Group 0 captures
	 * the argument name.
	 */
	private static final TokenPattern OUT_PARAMETER_PATTERN = new TokenPattern()
			.sequence(ETokenType.OUT)
			.sequence(ETokenType.IDENTIFIER).group(0)
			.alternative(ETokenType.COMMA, ETokenType.RPAREN);

	@Override
	public boolean isFiltered(TokenElementInfo node, List<ShallowEntity> fileEntities,
			ControlFlowGraph controlFlowGraph, ControlFlowNode statement, String variable) {
		// Only nodes with a condition, such as if or while, are considered. Plain statements are
		// never filtered here.
		if (statement.getCondition() == null) {
			return false;
		}
		// All tokens of the node are scanned, not only those of the condition.
		for (TokenPatternMatch match : OUT_PARAMETER_PATTERN.findAll(statement.getTokens())) {
			if (match.groupString(0).equals(variable)) {
				return true;
			}
		}
		return false;
	}
}
