package org.solmerio.engine.index.dependencies;

import java.util.Collection;
import java.util.Set;

import org.solmerio.engine.index.shared.TokenElementInfo;

/** Keeps all candidate files: the file depends on every file defining the referenced type. */
public class DefaultFileDependencyFilteringStrategy implements IFileDependencyFilteringStrategy {

	/** {@inheritDoc} */
	@Override
	public Collection<String> filterDependencies(TokenElementInfo tokenElementInfo, Set<String> candidatePaths) {
		return candidatePaths;
	}
}
