package org.solmerio.engine.index.dependencies.iec;

import org.solmerio.engine.index.dependencies.IVariableWriteDependencyStrategy;

/**
 * The variable write dependencies of Structured Text: a file reading a variable depends on the files writing it (see
 * {@link StructuredTextDependencyExtractor}).
 */
public class StructuredTextVariableWriteDependencyStrategy implements IVariableWriteDependencyStrategy {
	// the dependencies are added by StructuredTextDependencyExtractor
}
