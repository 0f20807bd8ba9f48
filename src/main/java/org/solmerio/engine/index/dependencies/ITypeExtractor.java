package org.solmerio.engine.index.dependencies;

import java.util.List;

import org.solmerio.engine.index.dependencies.type.Type;
import org.solmerio.engine.index.shared.TokenElementInfo;

/** Extracts the types that a file defines, i.e. the entries of the {@link TypeIndex} for the file. */
public interface ITypeExtractor {

	/** Returns the types defined in the given file. */
	List<Type> extractTypes(TokenElementInfo tokenElementInfo);
}
