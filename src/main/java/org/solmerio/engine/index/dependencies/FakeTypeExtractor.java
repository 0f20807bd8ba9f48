package org.solmerio.engine.index.dependencies;

import java.util.List;

import org.solmerio.engine.index.dependencies.type.Type;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Type extractor for languages without types of their own: the file is its only type, named by its uniform path, so
 * that dependencies on the file resolve to it.
 */
public class FakeTypeExtractor implements ITypeExtractor {

	/** {@inheritDoc} */
	@Override
	public List<Type> extractTypes(TokenElementInfo tokenElementInfo) {
		return List.of(new Type(tokenElementInfo.getUniformPath()));
	}
}
