package org.solmerio.engine.index.dependencies;

import java.util.Collection;
import java.util.Set;

/** Recognizes the files that define project modules (e.g. the project files of a build system). */
public interface IProjectModuleAnalyzer {

	/** Returns the keys (uniform paths) among the given ones that denote project modules. */
	Collection<String> filterKeys(Set<String> keys);
}
