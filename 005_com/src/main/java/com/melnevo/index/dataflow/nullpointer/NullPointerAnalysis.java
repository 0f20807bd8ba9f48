/*
 * A forward, path-sensitive dataflow analysis that tracks, for each variable, whether it is null,
 * non-null or maybe null. For each control flow node, transformValues copies the incoming
 * variable-to-nullness map and applies the node's writes to it in order, with processAssignment
 * turning each write into a nullness value. The shared lattice merges states where paths meet, and
 * the findings creator reports dereferences from the final facts.
 */
package com.melnevo.index.dataflow.nullpointer;

import com.melnevo.index.dataflow.DataflowAnalysisResult;
import com.melnevo.index.dataflow.EDirection;
import com.melnevo.index.dataflow.IDataflowFindingsCreator;
import com.melnevo.index.dataflow.ILattice;
import com.melnevo.index.dataflow.PathSensitiveAnalysisState;
import com.melnevo.index.dataflow.PathSensitiveDataflowAnalysisBase;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.dataflow.nullpointer.NullPointerLattice.ENullness;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.lib.commons.assertion.CCSMAssert;

public class NullPointerAnalysis extends PathSensitiveDataflowAnalysisBase<ENullness> {

	@Override
	public EDirection getDirection() {
		return EDirection.FORWARD;
	}

	@Override
	protected Map<String, ENullness> transformValues(ControlFlowNode block,
			PathSensitiveAnalysisState<ENullness> state) {
		// The incoming map is copied so the predecessor state stays unchanged, and writes are
		// applied in order. A later write to the same variable therefore overwrites an earlier
		// one, and a copy from another variable sees writes made earlier in the same block.
		Map<String, ENullness> newState = new HashMap<>(state.getValueState());

		for (VariableWrite assignment : block.getReadWriteInfo().getAllWrites()) {
			processAssignment(newState, assignment);
		}

		return newState;
	}

	private static void processAssignment(Map<String, ENullness> newState, VariableWrite assignment)
			throws AssertionError {
		ENullness newNullness;
		switch (assignment.getType()) {
		case NULL:
			newNullness = ENullness.NULL;
			break;
		case EMPTY:
		case VALUE:
			newNullness = ENullness.NON_NULL;
			break;
		case VARIABLE:
			// Copies the source variable's current nullness; a source with no entry in the map
			// yields a null value, which is stored as is.
			newNullness = newState.get(assignment.getValueVariable());
			break;
		// A value of unknown origin may or may not be null.
		case OTHER:
			newNullness = ENullness.MAYBE_NULL;
			break;
		default:
			CCSMAssert.fail("Unhandled assignment type " + assignment.getType());
			return;
		}
		newState.put(assignment.getChangedVariable(), newNullness);
	}

	@Override
	protected ILattice<ENullness> getLattice() {
		return NullPointerLattice.INSTANCE;
	}

	@Override
	public IDataflowFindingsCreator<DataflowAnalysisResult<String, ENullness>> createFindingsCreator(
			List<IFalsePositiveFilter> filters) {
		return new NullPointerAnalysisFindingsCreator(filters);
	}

}
