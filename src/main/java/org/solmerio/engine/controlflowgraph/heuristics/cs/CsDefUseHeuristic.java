package org.solmerio.engine.controlflowgraph.heuristics.cs;

import eu.galriro.check.framework.scanner.ETokenType;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/** Def-use knowledge about C# used by the dataflow analyses. */
public final class CsDefUseHeuristic {

	/**
	 * Operators that dereference the variable in front of them: member access (<code>.</code>),
	 * element access (<code>[</code>) and pointer member access (<code>-&gt;</code>).
	 */
	public static final Set<ETokenType> DEREFERENCE_OPERATORS = Collections
			.unmodifiableSet(EnumSet.of(ETokenType.DOT, ETokenType.LBRACK, ETokenType.ARROW));

	/** Not instantiable. */
	private CsDefUseHeuristic() {
		// only constants
	}
}
