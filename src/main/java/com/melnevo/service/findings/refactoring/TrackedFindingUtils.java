package com.melnevo.service.findings.refactoring;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TrackedFinding;

/** Utilities for locating tracked findings in code for refactoring suggestions. */
public final class TrackedFindingUtils {

	/** Not instantiable. */
	private TrackedFindingUtils() {
		// utility class
	}

	/**
	 * Returns the first line (1-based) of the finding, or -1 if the finding has no text region
	 * location (e.g. a finding for a whole file).
	 */
	public static int getStartLine(TrackedFinding finding) {
		ElementLocation location = finding.getLocation();
		if (location instanceof TextRegionLocation) {
			return ((TextRegionLocation) location).getRawStartLine();
		}
		return -1;
	}

	/**
	 * Returns the last line (1-based) of the finding, or -1 if the finding has no text region
	 * location.
	 */
	public static int getEndLine(TrackedFinding finding) {
		ElementLocation location = finding.getLocation();
		if (location instanceof TextRegionLocation) {
			return ((TextRegionLocation) location).getRawEndLine();
		}
		return -1;
	}

	/**
	 * Returns the first of the given control flow graphs whose first method entity includes the
	 * start line of the finding. Graphs for methods must come before the graph for the
	 * top-level code of the file, as the latter also spans the method's lines.
	 *
	 * @throws SolmeRioException
	 *             if the finding has no line or no graph of a method contains it.
	 */
	public static ControlFlowGraph getControlFlowGraphOfMethodFromFinding(List<ControlFlowGraph> graphs,
			TrackedFinding finding) throws SolmeRioException {
		int line = getStartLine(finding);
		if (line < 0) {
			throw new SolmeRioException("Finding " + finding.getId() + " has no line location.");
		}
		for (ControlFlowGraph graph : graphs) {
			List<ShallowEntity> methods = ShallowEntityTraversalUtils.listEntitiesOfType(graph.getEntities(),
					EShallowEntityType.METHOD);
			// Only the first method counts, as it is the one the graph is taken to belong to.
			if (!methods.isEmpty() && methods.get(0).getStartLine() <= line && line <= methods.get(0).getEndLine()) {
				return graph;
			}
		}
		throw new SolmeRioException(
				"No method found for finding " + finding.getId() + " at line " + line + " in " + graphs.size() + " graphs.");
	}
}
