package org.solmerio.engine.index.dependencies;

/**
 * The way a language turns writes of variables into dependencies (from the files reading a variable to the files
 * writing it); {@link #NOP} for languages without such dependencies.
 */
public interface IVariableWriteDependencyStrategy {

	/** The strategy of the languages without variable write dependencies. */
	IVariableWriteDependencyStrategy NOP = new IVariableWriteDependencyStrategy() {
	};
}
