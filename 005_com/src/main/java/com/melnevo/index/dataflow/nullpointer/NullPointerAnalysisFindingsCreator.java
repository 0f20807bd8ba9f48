package com.melnevo.index.dataflow.nullpointer;

import com.melnevo.index.dataflow.DataflowAnalysisResult;
import com.melnevo.index.dataflow.DataflowFindingsCreatorBase;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.dataflow.nullpointer.NullPointerLattice.ENullness;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.solmerio.engine.controlflowgraph.Condition;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.visitor.VisitorUtils;

/** Findings creator for the null-pointer analysis. */
public class NullPointerAnalysisFindingsCreator
		extends DataflowFindingsCreatorBase<DataflowAnalysisResult<String, ENullness>> {

	/** The findings group in which we put all non-false-positive findings */
	public static final String FINDINGS_GROUP = "Null pointer dereference";

	/** Constructor. */
	public NullPointerAnalysisFindingsCreator(List<IFalsePositiveFilter> filters) {
		super(filters, FINDINGS_GROUP);
	}

	/** Creates all findings for a given control flow node. */
	private void createFindingsForControlFlowNode(TokenElementInfo node, DataflowAnalysisResult<String, ENullness> result,
			ControlFlowNode statement, List<ShallowEntity> fileEntities, StringOffsetTransformer offsetTransformer,
			LineOffsetConverter rawLineOffsetConverter) throws SolmeRioException {
		for (String variable : statement.getReadWriteInfo().getDereferences()) {
			ENullness nullness = result.getFacts().getValue(statement, variable);

			if (isInterestingNullness(nullness, variable, statement)) {
				createFinding(node, result.getControlFlowGraph(), statement, variable, fileEntities, offsetTransformer,
						rawLineOffsetConverter);
			}
		}
	}

	/** Returns true if the nullness is "interesting", i.e. it indicates a possible problem. */
	private boolean isInterestingNullness(ENullness nullness, String variable, ControlFlowNode statement) {
		// NULL and SOMETIMES_NULL are always reported. MAYBE_NULL is reported only when a nearby
		// null check shows that null is treated as possible for this variable.
		if (nullness == ENullness.NULL || nullness == ENullness.SOMETIMES_NULL) {
			return true;
		}
		if (nullness == ENullness.MAYBE_NULL && isNullChecked(variable, statement)) {
			return true;
		}
		return false;
	}

	/** Performs some trivial checks to see if the variable has been null checked. */
	private boolean isNullChecked(String variable, ControlFlowNode statement) {
		return isNullCheckedForward(variable, statement) || isNullCheckedBackwards(variable, statement);
	}

	/**
	 * Tries to find a null-check in the successors of the control flow graph node. Stops at the first merging node we
	 * find or when the variable is re-assigned.
	 */
	private boolean isNullCheckedForward(String variable, ControlFlowNode statement) {
		// The seen set stops endless loops on CFG cycles.
		Set<ControlFlowNode> seen = new HashSet<>();
		Stack<ControlFlowNode> workList = new Stack<>();
		workList.add(statement);

		while (!workList.isEmpty()) {
			ControlFlowNode node = workList.pop();
			if (seen.contains(node)) {
				continue;
			}
			seen.add(node);

			// A write means any later check concerns a new value. This also applies to the
			// dereferencing statement itself, so a statement that writes the variable never counts
			// as checked forward.
			if (hasWriteForVariable(node, variable)) {
				return false;
			}

			// After a merge, a check may belong to another path. This includes the start
			// statement, so a dereference at a join point gets no forward match.
			if (node.getPredecessors().size() > 1) {
				return false;
			}

			// The start statement's own condition counts, for example a dereference inside its own
			// null-checking condition.
			if (isNullCheckedIn(node, variable)) {
				return true;
			}

			workList.addAll(node.getSuccessors());
		}

		return false;
	}

	/** Returns true if the CFG node contains a write for a specific variable. */
	private boolean hasWriteForVariable(ControlFlowNode node, String variable) {
		for (VariableWrite write : node.getReadWriteInfo().getAllWrites()) {
			if (write.getChangedVariable().equals(variable)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true if the variable is null-checked in the condition of this node. Returns always false if the node has
	 * no condition.
	 */
	private boolean isNullCheckedIn(ControlFlowNode node, String variable) {
		Condition condition = node.getCondition();
		return condition != null && condition.getNullCheckedVariables().contains(variable);
	}

	/** Tries to find a null-check in the predecessors of the control flow graph node. */
	private boolean isNullCheckedBackwards(String variable, ControlFlowNode statement) {
		Set<ControlFlowNode> seen = new HashSet<>();
		Stack<ControlFlowNode> workList = new Stack<>();
		// Starts at the predecessors, so the statement's own condition is left to the forward
		// search. Unlike the forward search, this one does not stop at merges and follows every
		// path back until a write.
		workList.addAll(statement.getPredecessors());

		while (!workList.isEmpty()) {
			ControlFlowNode node = workList.pop();
			if (seen.contains(node)) {
				continue;
			}
			seen.add(node);

			if (hasWriteForVariable(node, variable)) {
				return false;
			}

			if (isNullCheckedIn(node, variable)) {
				return true;
			}

			workList.addAll(node.getPredecessors());
		}

		return false;
	}

	@Override
	protected void createFindingsInGroup(TokenElementInfo node, DataflowAnalysisResult<String, ENullness> result,
			List<ShallowEntity> fileEntities, StringOffsetTransformer offsetTransformer,
			LineOffsetConverter rawLineOffsetConverter) throws SolmeRioException {
		// Every node reachable through WALKER is visited once, in depth-first order.
		List<ControlFlowNode> blocks = VisitorUtils.listAllDepthFirst(result.getControlFlowGraph().getRoot(),
				ControlFlowNode.WALKER);
		for (ControlFlowNode block : blocks) {
			createFindingsForControlFlowNode(node, result, block, fileEntities, offsetTransformer, rawLineOffsetConverter);
		}
	}

	@Override
	protected String getMessage(String name, ControlFlowNode node, ELanguage language) {
		return createMessage(name);
	}

	/** Creates the finding message. */
	public static String createMessage(String dereferencedVariable) {
		return "The variable '" + dereferencedVariable
				+ "' may contain a null value at this point and is dereferenced";
	}

}
