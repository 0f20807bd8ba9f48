package org.solmerio.engine.index.dependencies;

import org.solmerio.engine.index.dependencies.type.Type;

/**
 * The types a dependency extractor can resolve references against, e.g. the types defined in the files of the
 * project (and the libraries it uses) that are visible from the analyzed file.
 */
public interface ITypeLookupEnvironment {

	/** Returns whether a type with the given (fully qualified) name is known in this environment. */
	boolean isKnownType(String typeName);

	/** Returns the type with the given (fully qualified) name, or {@code null} if it is not known. */
	Type lookupType(String typeName);
}
