package org.solmerio.engine.index.dependencies;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.SimulinkDataDictionaryIndex;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.predicate.PredicateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Convenience base class for dependency extractors that provides lots of support for
 * implementations. */
public abstract class DependencyExtractorBase implements IDependencyExtractor {

	/** Type of namespace separator. */
	private final ETokenType namespaceSeparator;

	/** The current lookup environment. */
	protected ITypeLookupEnvironment typeLookupEnvironment;

	/** List of found identifiers. */
	protected final PairList<String, TextRegionLocation> identifiers = new PairList<>();

	/** The previous token type. */
	protected ETokenType previousTokenType;

	/** Current identifier tokens. */
	protected final List<IToken> currentIdentifierTokens = new ArrayList<>();

	/** Whether we are in an identifier chain. */
	protected boolean inIdentifier;

	/** The current file. */
	protected String uniformPath;

	/** The {@link TokenElementIndex} instance. */
	protected TokenElementIndex contentIndex;

	/** The {@link BinaryElementIndex} instance. */
	protected BinaryElementIndex binaryContentIndex;

	/** Contains module information of Simulink models. */
	protected SimulinkModelInfoIndex simulinkModelInfoIndex;

	/** Contains lookup information for Simulink bus elements. */
	protected SimulinkDataDictionaryIndex simulinkDataDictionaryIndex;

	/** The {@link VariableWriteDependencyIndex} instance. */
	protected VariableWriteDependencyIndex variableWriteIndex;

	/** Constructor using {@link ETokenType#DOT} as namespace separator token */
	protected DependencyExtractorBase() {
		this(ETokenType.DOT);
	}

	/** Constructor. */
	protected DependencyExtractorBase(ETokenType namespaceSeparator) {
		this.namespaceSeparator = namespaceSeparator;
	}

	/** {@inheritDoc} */
	@Override
	public final List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo,
			DependencyExtractionIndexes dependencyExtractionIndexes,
			ITypeLookupEnvironment typeLookupEnvironment, boolean includeThirdPartyDependencies,
			VariableWriteDependencyIndex variableWriteIndex, ISolmeRioLogger logger)
			throws SolmeRioException {

		// Per-file state lives in fields that this call overwrites, so one instance must not
		// extract two files at once.
		this.typeLookupEnvironment = typeLookupEnvironment;
		this.uniformPath = tokenElementInfo.getUniformPath();

		this.contentIndex = dependencyExtractionIndexes.getContentIndex();
		this.binaryContentIndex = dependencyExtractionIndexes.getBinaryElementIndex();
		this.simulinkModelInfoIndex = dependencyExtractionIndexes.getSimulinkModelInfoIndex();
		this.simulinkDataDictionaryIndex = dependencyExtractionIndexes.getSimulinkDataDictionaryIndex();
		this.variableWriteIndex = variableWriteIndex;

		// Clear state from the previous extraction so that stale data is not used
		identifiers.clear();

		// Reset the identifier chain so a chain left open at the end of the previous file is not
		// joined to this file's first identifier.
		currentIdentifierTokens.clear();
		inIdentifier = false;
		previousTokenType = null;

		return extractDependencies(tokenElementInfo, includeThirdPartyDependencies, logger);
	}

	/** Helper that creates a {@link TextRegionLocation} for the given list of
	 * tokens. */
	public TextRegionLocation createLocation(String uniformPath, List<IToken> tokens) {
		return createLocation(uniformPath, tokens, 0);
	}

	/** Helper that creates a {@link TextRegionLocation} for the given set of tokens. */
	public TextRegionLocation createLocation(String uniformPath, IToken... tokens) {
		return createLocation(uniformPath, Arrays.asList(tokens));
	}

	/** Helper that creates a {@link TextRegionLocation} for the given list of tokens. */
	public TextRegionLocation createLocation(String uniformPath, List<IToken> tokens, int startTokenIndex) {
		// Token line numbers are shifted by one, e.g. a token reporting line 4 gives line 5. The
		// list must be non-empty and startTokenIndex in range, or get throws before the assertion
		// is reached.
		int rawStartLine = 1 + tokens.get(startTokenIndex).getLineNumber();
		int rawEndLine = 1 + CollectionUtils.getLast(tokens).getLineNumber();

		return createLocation(uniformPath, tokens, startTokenIndex, rawStartLine, rawEndLine);
	}

	/** Helper that creates a {@link TextRegionLocation} for the given list of tokens and start and end lines. */
	public TextRegionLocation createLocation(String uniformPath, List<IToken> tokens, int startTokenIndex, int rawStartLine, int rawEndLine) {
		CCSMAssert.isFalse(tokens.isEmpty(), "Expected non-empty token list");
		// Tokens before startTokenIndex are excluded; for tokens a . b with start index 2 the
		// region covers only b, while the end always comes from the last token.
		int rawStartOffset = tokens.get(startTokenIndex).getOffset();
		int rawEndOffset = CollectionUtils.getLast(tokens).getEndOffset();
		return new TextRegionLocation(uniformPath, uniformPath, rawStartOffset, rawEndOffset, rawStartLine, rawEndLine);
	}

	/** Adds the current identifier to the list of identifiers. */
	protected void addCurrentIdentifier(String uniformPath) {
		// The text joins token texts, so tokens foo, ., bar give "foo.bar" with a location
		// spanning all three.
		identifiers.add(getCurrentIdentifierText(),
				createLocation(uniformPath, currentIdentifierTokens));
	}

	/** Removes the part of the current identifier since last occurrence of a token of
	 * the specified type. */
	protected void removeLastPartOfCurrentIdentifier(ETokenType tokenType) {
		int index = TokenStreamUtils.lastTokenOfType(currentIdentifierTokens, tokenType);

		CCSMAssert.isFalse(index == -1, "No token with type " + tokenType + " found");

		// Copy before clearing, because subList is a view of the list cleared next. For a . b . c
		// with DOT this leaves a . b.
		List<IToken> newIdentifierTokens = new ArrayList<>(currentIdentifierTokens.subList(0, index));
		currentIdentifierTokens.clear();
		currentIdentifierTokens.addAll(newIdentifierTokens);
	}

	/** Returns the text of the current identifier. */
	protected String getCurrentIdentifierText() {
		return TokenStreamTextUtils.concatTokenTexts(currentIdentifierTokens);
	}

	/** Adds the identifier separator token if inside identifier. */
	protected void addNamespaceSeparatorIfInIdentifier(IToken token) {
		// Separators only extend a chain that handleIdentifier has started.
		if (inIdentifier) {
			currentIdentifierTokens.add(token);
		}
	}

	/** Handles an identifier token. */
	protected void handleIdentifier(IToken identifierToken) {
		// Two identifiers in a row close the previous chain, which is recorded before a new one
		// starts. previousTokenType is read but not set here; callers update it per token.
		if (previousTokenType == ETokenType.IDENTIFIER) {

			addCurrentIdentifier(uniformPath);

			currentIdentifierTokens.clear();
			currentIdentifierTokens.add(identifierToken);
		} else if (previousTokenType == namespaceSeparator) {
			currentIdentifierTokens.add(identifierToken);
		} else {
			// Any other predecessor drops the collected tokens without recording them.
			currentIdentifierTokens.clear();
			currentIdentifierTokens.add(identifierToken);
		}

		inIdentifier = true;
	}

	/** Returns the raw tokens of the given language element, but without comments. */
	protected static List<IToken> getRawTokensWithoutComments(TokenElementInfo tokenElementInfo) {
		// The predicate holds for non-comment tokens, so obtainContained keeps everything except
		// comments.
		Predicate<? super IToken> isCommentPredicate = token -> token.getType().getTokenClass() != ETokenType.ETokenClass.COMMENT;
		return PredicateUtils.obtainContained(tokenElementInfo.getRawTokens(), isCommentPredicate);
	}

	/** Extracts dependencies to fully qualified identifiers, i.e. identifiers qualified with the module. */
	protected abstract List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo,
			boolean includeThirdPartyDependencies, ISolmeRioLogger logger)
			throws SolmeRioException;

	/** Resolve type declared via import to a known type. Returns null if
	 * includeThirdPartyDependencies is false and the import statement is to a
	 * external reference. Returns import even it is no known type, if
	 * includeThirdPartyDependencies is true. */
	protected String resolveImportedType(String importedType, boolean includeThirdPartyDependencies) {
		// An exact match wins; otherwise the longest known dotted prefix, e.g. a.b.C.Inner
		// resolves to a.b.C if only that is known. Splitting is always on '.', regardless of
		// namespaceSeparator.
		if (typeLookupEnvironment.isKnownType(importedType)) {
			return importedType;
		}

		// We trim the import to the last known type (e.g. to support nested types)
		String containingModuleOrClass = importedType;
		// The final single-segment prefix is checked too, e.g. "a.b" tests "a", and the loop stops
		// once no dot is left.
		while (containingModuleOrClass.indexOf('.') != -1) {
			containingModuleOrClass = StringUtils.removeLastPart(containingModuleOrClass, '.');

			if (typeLookupEnvironment.isKnownType(containingModuleOrClass)) {
				return containingModuleOrClass;
			}
		}

		if (includeThirdPartyDependencies) {
			return importedType;
		}
		return null;
	}
}
