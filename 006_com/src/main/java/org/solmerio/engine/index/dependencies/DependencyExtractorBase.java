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
import org.solmerio.engine.index.dependencies.abap.AbapThirdPartyPathsIndex;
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

/**
 * Base class for the extraction of dependencies of type {@link IDependencyExtractor} based on tokens.
 */
public abstract class DependencyExtractorBase implements IDependencyExtractor {

	/** The token type that separates entries of namespaces e.g. "." in Python. */
	private final ETokenType namespaceSeparator;

	/** The general type lookup environment for this extractor. */
	protected ITypeLookupEnvironment typeLookupEnvironment;

	/**
	 * Contains a list of identifiers occurring in the file. Each {@link PairList#getFirst(int) first value} contains
	 * the concatenation of raw token texts for that identifier. Each {@link PairList#getSecond(int) second value}
	 * contains the location of the identifier. Note that it is important to use a correctly ordered data structure
	 * here, as the ordering determines the order of processing in the
	 * {@link #extractDependencies(TokenElementInfo, ISolmeRioLogger)} method.
	 */
	protected final PairList<String, TextRegionLocation> identifiers = new PairList<>();

	/** The previous token type. */
	protected ETokenType previousTokenType;

	/** The tokens of the identifier currently being added to {@link #identifiers}. */
	protected final List<IToken> currentIdentifierTokens = new ArrayList<>();

	/** Tracks whether an identifier (potentially a FQN) is currently being handled. */
	protected boolean inIdentifier;

	/** The uniform file path of the file to extract by this instance. */
	protected String uniformPath;

	/** Index that holds all the resources in the environment */
	protected TokenElementIndex contentIndex;

	/** Index that contains all the binary resources in the environment */
	protected BinaryElementIndex binaryContentIndex;

	/** Contains all the relevant data from simulink models. */
	protected SimulinkModelInfoIndex simulinkModelInfoIndex;

	/** The data dictionary Index */
	protected SimulinkDataDictionaryIndex simulinkDataDictionaryIndex;

	/** The extracted variable write Index */
	protected VariableWriteDependencyIndex variableWriteIndex;

	/** Additional Settings for the dependency extractor */
	protected DependencyExtractionSettings settings;

	/** Index that contains all folders classified as ABAP third party
	 * libraries */
	protected AbapThirdPartyPathsIndex abapThirdPartyPathsIndex;

	/** Creates the dependency extractor with the default namespace separator {@link ETokenType#DOT} */
	protected DependencyExtractorBase() {
		this(ETokenType.DOT);
	}

	/**
	 * Creates the dependency extractor with the given token type as namespace separator e.g. "." in Python.
	 *
	 * @param namespaceSeparator the token type of the namespace separator token.
	 */
	protected DependencyExtractorBase(ETokenType namespaceSeparator) {
		this.namespaceSeparator = namespaceSeparator;
	}

	@Override
	public final List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo,
			DependencyExtractionIndexes dependencyExtractionIndexes, ITypeLookupEnvironment typeLookupEnvironment,
			DependencyExtractionSettings dependencyExtractionSettings, ISolmeRioLogger logger) throws SolmeRioException {
		// All per-file state is overwritten here before delegating, so one instance handles one
		// file at a time and can be reused for the next file.
		this.typeLookupEnvironment = typeLookupEnvironment;
		uniformPath = tokenElementInfo.getUniformPath();
		this.contentIndex = dependencyExtractionIndexes.contentIndex;
		this.binaryContentIndex = dependencyExtractionIndexes.binaryElementIndex;
		this.simulinkModelInfoIndex = dependencyExtractionIndexes.simulinkModelInfoIndex;
		this.simulinkDataDictionaryIndex = dependencyExtractionIndexes.simulinkDataDictionaryIndex;
		this.variableWriteIndex = dependencyExtractionIndexes.variableWriteIndex;
		this.abapThirdPartyPathsIndex = dependencyExtractionIndexes.abapThirdPartyPathsIndex;
		this.settings = dependencyExtractionSettings;
		// Reset so no identifier or token from the previous file leaks in. A null
		// previousTokenType makes the first identifier take the "start new identifier" branch in
		// handleIdentifier.
		this.identifiers.clear();
		this.currentIdentifierTokens.clear();
		this.inIdentifier = false;
		this.previousTokenType = null;

		return extractDependencies(tokenElementInfo, logger);
	}

	/**
	 * Creates a location from the given tokens.
	 */
	public static TextRegionLocation createLocation(String uniformPath, List<IToken> tokens) {
		// Start index 0 makes the location cover the whole token list.
		return createLocation(uniformPath, tokens, 0);
	}

	/**
	 * Creates a location from the given tokens.
	 */
	public static TextRegionLocation createLocation(String uniformPath, IToken... tokens) {
		return createLocation(uniformPath, Arrays.asList(tokens));
	}

	/**
	 * Creates a location from the given tokens. The location starts at the token specified by startTokenIndex and spans
	 * until the last token in the list.
	 */
	public static TextRegionLocation createLocation(String uniformPath, List<IToken> tokens, int startTokenIndex) {
		// Adding 1 turns the token's 0-based line number into a 1-based one: a token on line 0
		// gives raw line 1. The end line always comes from the last token.
		int rawStartLine = 1 + tokens.get(startTokenIndex).getLineNumber();
		int rawEndLine = 1 + CollectionUtils.getLast(tokens).getLineNumber();
		return createLocation(uniformPath, tokens, startTokenIndex, rawStartLine, rawEndLine);
	}

	/**
	 * Creates a location from the given tokens. The location starts at the token specified by startTokenIndex and spans
	 * until the last token in the list. Additionally the raw line numbers can be passed directly.
	 */
	public static TextRegionLocation createLocation(String uniformPath, List<IToken> tokens, int startTokenIndex,
			int rawStartLine, int rawEndLine) {
		// Tokens must be non-empty and startTokenIndex a valid index.
		CCSMAssert.isFalse(tokens.isEmpty(), "Expected non-empty token list");
		int rawStartOffset = tokens.get(startTokenIndex).getOffset();
		// The end is the last token's end offset, so the region covers startTokenIndex through the
		// last token inclusive.
		int rawEndOffset = CollectionUtils.getLast(tokens).getEndOffset();
		return new TextRegionLocation(uniformPath, uniformPath, rawStartOffset, rawEndOffset, rawStartLine, rawEndLine);
	}

	/** Adds the current identifier to the list of {@link #identifiers}. */
	protected void addCurrentIdentifier(String uniformPath) {
		// The location spans every buffered token, including separators.
		identifiers.add(getCurrentIdentifierText(), createLocation(uniformPath, currentIdentifierTokens));
	}

	/**
	 * Removes the last part of the current identifier.
	 *
	 * @param tokenType
	 *            the type of the last token that should be removed (end inclusive).
	 */
	protected void removeLastPartOfCurrentIdentifier(ETokenType tokenType) {
		// The assertion fails when no token of that type is present.
		int index = TokenStreamUtils.lastTokenOfType(currentIdentifierTokens, tokenType);
		CCSMAssert.isFalse(index == -1, "No token with type " + tokenType + " found");
		// subList(0, index) drops the matched token and everything after it. For [a, ., b, ., c]
		// and DOT, index is 3 and the result is [a, ., b]. The copy is needed because subList is a
		// view of the list that is cleared next.
		List<IToken> newIdentifierTokens = new ArrayList<>(currentIdentifierTokens.subList(0, index));

		currentIdentifierTokens.clear();
		currentIdentifierTokens.addAll(newIdentifierTokens);
	}

	/** Returns the raw text of the current identifier. */
	protected String getCurrentIdentifierText() {
		return TokenStreamTextUtils.concatTokenTexts(currentIdentifierTokens);
	}

	/**
	 * If we have previously seen an identifier, adds the namespace separator to the current identifier.
	 */
	protected void addNamespaceSeparatorIfInIdentifier(IToken token) {
		// Outside an identifier the separator is ignored, so a leading separator never becomes
		// part of identifier text.
		if (inIdentifier) {
			currentIdentifierTokens.add(token);
		}
	}

	/**
	 * Handles the identifier token. If the previous token was an identifier, it adds the current identifier tokens to
	 * {@link #identifiers} list and starts a new identifier. If the previous token was the namespace separator, it
	 * appends the identifier to the current identifier tokens. Otherwise a new identifier is started. In all cases
	 * inIdentifier is set to true.
	 */
	protected void handleIdentifier(IToken identifierToken) {
		// Two identifiers in a row end the previous one. It is recorded before the buffer is
		// reset.
		if (previousTokenType == ETokenType.IDENTIFIER) {
			addCurrentIdentifier(uniformPath);

			currentIdentifierTokens.clear();
			currentIdentifierTokens.add(identifierToken);
		} else if (previousTokenType == namespaceSeparator) {
			currentIdentifierTokens.add(identifierToken);
		} else {
			// The buffered tokens are dropped here without being added to identifiers.
			currentIdentifierTokens.clear();
			currentIdentifierTokens.add(identifierToken);
		}
		inIdentifier = true;
	}

	/**
	 * Returns the raw tokens of the given element without comment tokens.
	 */
	protected static List<IToken> getRawTokensWithoutComments(TokenElementInfo tokenElementInfo) {
		// The predicate is true for tokens that are not comments, and those are the tokens kept.
		Predicate<? super IToken> isCommentPredicate = token -> token.getType()
				.getTokenClass() != ETokenType.ETokenClass.COMMENT;
		return PredicateUtils.obtainContained(tokenElementInfo.getRawTokens(), isCommentPredicate);
	}

	/**
	 * Main method of this class that scans the file and returns a {@link List} of {@link TypeDependencies} objects for
	 * this {@link TokenElementInfo}.
	 */
	protected abstract List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo,
			ISolmeRioLogger logger) throws SolmeRioException;

	/**
	 * Tries to resolve the type from the import: Checks if the type exists including its namespace in the index. If not
	 * tries by progressively truncating the end of the string, including the previous part of the namespace. E.g.
	 * import "foo.bar.Baz" with, foo.bar is in index; foo.bar.Baz is not, and foo is in the index -> result is "foo.bar"
	 *
	 * @param importedType
	 *            the identifier that is used as import.
	 * @param includeThirdPartyDependencies
	 *            whether to return the imported type itself if no known type is found.
	 */
	protected String resolveImportedType(String importedType, boolean includeThirdPartyDependencies) {
		// An exact match wins before any truncation.
		if (typeLookupEnvironment.isKnownType(importedType)) {
			return importedType;
		}

		String containingModuleOrClass = importedType;
		// The last '.'-separated segment is stripped one at a time, so the longest known prefix
		// wins. For "a.b.c" it tries "a.b", then "a". Only '.' is used here, whatever
		// namespaceSeparator is.
		while (containingModuleOrClass.indexOf('.') != -1) {
			containingModuleOrClass = StringUtils.removeLastPart(containingModuleOrClass, '.');
			if (typeLookupEnvironment.isKnownType(containingModuleOrClass)) {
				return containingModuleOrClass;
			}
		}
		if (includeThirdPartyDependencies) {
			return importedType;
		}
		// Callers get null when no prefix is known and third-party dependencies are excluded.
		return null;
	}
}
