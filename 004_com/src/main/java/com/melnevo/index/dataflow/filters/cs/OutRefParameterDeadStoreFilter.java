/*
 * Suppresses a C# finding when the variable is passed as an out or ref argument in the statement,
 * or when the graph's root node default-initializes it as an out parameter of the method itself.
 * isFiltered tries the token pattern first and then falls back to the root's writes. The element
 * and file entities are not used.
 */
package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.controlflowgraph.heuristics.cs.CsDefUseHeuristic;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * This filter filters dead stores in C# for "out" and "ref" parameters because
 * they might be used outside of the method.
 */
public class OutRefParameterDeadStoreFilter implements IFalsePositiveFilter {

	/**
	 * Matches OUT or REF followed by an identifier-class token captured as group 0, but only when
	 * no CsDefUseHeuristic dereference operator follows. So ref x matches, while x followed by one
	 * of those operators does not.
	 */
	private static final TokenPattern OUT_REF_PARAMETER_PATTERN = new TokenPattern()
			.sequence(EnumSet.of(ETokenType.OUT, ETokenType.REF))
			.sequence(ETokenType.ETokenClass.IDENTIFIER)
			.group(0).notFollowedBy(CsDefUseHeuristic.DEREFERENCE_OPERATORS);

	@Override
	public boolean isFiltered(TokenElementInfo node, List<ShallowEntity> fileEntities, ControlFlowGraph cfg,
			ControlFlowNode statement, String variable) {
		if (isRefOrOutParameterInMethodCall(variable, statement)) {
			return true;
		}
		// Reached only when no out or ref argument in the statement names the variable.
		if (isOutParameterOfThisMethod(variable, cfg)) {
			return true;
		}

		return false;
	}

	/**
	 * Returns true iff the root node of the cfg default-initializes the
	 * variable, i.e. it is an "out" parameter of this method.
	 */
	private static boolean isOutParameterOfThisMethod(String variable, ControlFlowGraph cfg) {
		ControlFlowNode parameterControlFlowNode = cfg.getRoot();
		// All writes of the root are scanned. Only a default initialization of the same name
		// counts, so a root write that assigns the name some other way does not trigger this.
		for (VariableWrite assignment : parameterControlFlowNode.getReadWriteInfo().getAllWrites()) {
			if (assignment.isDefaultInitialization() && assignment.getChangedVariable().equals(variable)) {
				return true;
			}
		}

		return false;
	}

	private static boolean isRefOrOutParameterInMethodCall(String variable, ControlFlowNode statement) {
		List<TokenPatternMatch> matches = OUT_REF_PARAMETER_PATTERN.findAll(statement.getTokens());
		for (TokenPatternMatch match : matches) {
			// The captured identifier text must equal the variable exactly, so another variable
			// passed as out in the same statement does not filter this one.
			if (match.groupString(0).equals(variable)) {
				return true;
			}
		}
		return false;
	}
}
