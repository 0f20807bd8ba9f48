package org.solmerio.engine.index.dependencies;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.dependencies.type.Type;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Base class of the dependency extractors that collect the (qualified) identifiers of a file and depend on the known
 * types they name (or, for a qualified name, on its longest known prefix). Names following an import word (e.g.
 * <code>import</code>) count as third-party dependencies when they are not known. The dependencies are keyed by each
 * type that the file defines (as its type extractor names them in the {@link TypeIndex}), or by the uniform path of a
 * file defining none.
 */
public abstract class IdentifierDependencyExtractorBase extends DependencyExtractorBase {

	/** The words that introduce imported names. */
	private static final Set<String> IMPORT_WORDS = Set.of("import", "using", "use", "from", "include");

	/** The token type separating the parts of qualified names. */
	private final ETokenType separator;

	/** Constructor. */
	protected IdentifierDependencyExtractorBase(ETokenType separator) {
		super(separator);
		this.separator = separator;
	}

	/** {@inheritDoc} */
	@Override
	protected List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo, ISolmeRioLogger logger)
			throws SolmeRioException {
		for (IToken token : getRawTokensWithoutComments(tokenElementInfo)) {
			if (token.getType() == ETokenType.IDENTIFIER) {
				handleIdentifier(token);
			} else if (token.getType() == separator) {
				addNamespaceSeparatorIfInIdentifier(token);
			} else if (inIdentifier) {
				addCurrentIdentifier(uniformPath);
				currentIdentifierTokens.clear();
				inIdentifier = false;
			}
			previousTokenType = token.getType();
		}
		if (inIdentifier) {
			addCurrentIdentifier(uniformPath);
		}
		ListMap<String, ElementLocation> dependencies = new ListMap<>();
		for (int i = 0; i < identifiers.size(); i++) {
			boolean imported = i > 0 && IMPORT_WORDS.contains(identifiers.getFirst(i - 1));
			String type = resolveImportedType(identifiers.getFirst(i),
					imported && settings.includeThirdPartyDependencies);
			if (type != null) {
				dependencies.add(type, identifiers.getSecond(i));
			}
		}
		List<TypeDependencies> result = new ArrayList<>();
		for (Type type : DependencyAnalysisFactory.createTypeExtractor(tokenElementInfo.getLanguage())
				.extractTypes(tokenElementInfo)) {
			result.add(new TypeDependencies(type.getName(), dependencies));
		}
		if (result.isEmpty()) {
			result.add(new TypeDependencies(uniformPath, dependencies));
		}
		return result;
	}
}
