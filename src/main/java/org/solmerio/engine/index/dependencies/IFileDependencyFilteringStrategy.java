package org.solmerio.engine.index.dependencies;

import java.util.Collection;
import java.util.Set;

import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Chooses, among the files that define a type referenced by a file, those that the file actually depends on (e.g.
 * if a type name is defined in several files).
 */
public interface IFileDependencyFilteringStrategy {

	/** Returns the files among the candidates (all defining the same type) that the given file depends on. */
	Collection<String> filterDependencies(TokenElementInfo tokenElementInfo, Set<String> candidatePaths);
}
