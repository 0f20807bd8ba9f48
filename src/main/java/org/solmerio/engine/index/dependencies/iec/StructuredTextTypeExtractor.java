package org.solmerio.engine.index.dependencies.iec;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.dependencies.FakeTypeExtractor;
import org.solmerio.engine.index.dependencies.KeywordTypeExtractorBase;
import org.solmerio.engine.index.dependencies.type.Type;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Extracts the types of Structured Text files: the program organization units and data types they declare, and the
 * file itself (the target of variable write dependencies, see {@link StructuredTextDependencyExtractor}).
 */
public class StructuredTextTypeExtractor extends KeywordTypeExtractorBase {

	/** Constructor. */
	public StructuredTextTypeExtractor() {
		super(Set.of("program", "function_block", "function", "type", "interface"));
	}

	/** {@inheritDoc} */
	@Override
	public List<Type> extractTypes(TokenElementInfo tokenElementInfo) {
		List<Type> types = new ArrayList<>(super.extractTypes(tokenElementInfo));
		types.addAll(new FakeTypeExtractor().extractTypes(tokenElementInfo));
		return types;
	}
}
