package com.melnevo.index.dataflow.filters;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableWrite;

/** Utility methods shared by {@link IFalsePositiveFilter}s. */
public class FalsePositiveFilterUtils {

	/**
	 * Returns whether the variable has more than one version in the control flow graph of the statement, i.e. whether
	 * more than one definition of the variable exists among all nodes connected to the statement (following both
	 * predecessor and successor edges).
	 */
	public static boolean hasMoreThanOneVersion(ControlFlowNode statement, String variable) {
		int definitionCount = 0;
		Set<ControlFlowNode> visited = new HashSet<>();
		Deque<ControlFlowNode> worklist = new ArrayDeque<>();
		worklist.add(statement);
		visited.add(statement);
		while (!worklist.isEmpty()) {
			ControlFlowNode node = worklist.poll();
			for (VariableWrite definition : node.getReadWriteInfo().getDefinitions()) {
				if (definition.getChangedVariable().equals(variable)) {
					definitionCount++;
					if (definitionCount > 1) {
						return true;
					}
				}
			}
			for (ControlFlowNode neighbor : node.getSuccessors()) {
				if (visited.add(neighbor)) {
					worklist.add(neighbor);
				}
			}
			for (ControlFlowNode neighbor : node.getPredecessors()) {
				if (visited.add(neighbor)) {
					worklist.add(neighbor);
				}
			}
		}
		return false;
	}
}
