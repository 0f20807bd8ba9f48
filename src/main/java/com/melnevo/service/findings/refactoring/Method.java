package com.melnevo.service.findings.refactoring;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;

/** A method for which refactoring suggestions are determined. */
public class Method {

	/** The shallow entity of the method. */
	private final ShallowEntity entity;

	/** The names of the fields of the enclosing classes, which an extracted method can still access. */
	private final List<String> globalVariables;

	/** The control flow graph of the method. */
	private final ControlFlowGraph controlFlowGraph;

	/** Creates a method. */
	public Method(ShallowEntity entity, List<String> globalVariables, ControlFlowGraph controlFlowGraph) {
		this.entity = entity;
		this.globalVariables = Collections.unmodifiableList(new ArrayList<>(globalVariables));
		this.controlFlowGraph = controlFlowGraph;
	}

	/** Returns the shallow entity of the method. */
	public ShallowEntity getEntity() {
		return entity;
	}

	/** Returns the names of the fields of the enclosing classes. */
	public List<String> getGlobalVariables() {
		return globalVariables;
	}

	/** Returns the control flow graph of the method. */
	public ControlFlowGraph getControlFlowGraph() {
		return controlFlowGraph;
	}

	/** Returns the length of the method in lines, including its header and closing line. */
	public int getLength() {
		return entity.getEndLine() - entity.getStartLine() + 1;
	}
}
