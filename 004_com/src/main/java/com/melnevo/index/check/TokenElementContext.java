package com.melnevo.index.check;

import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.phase.ITokenElementContext;
import eu.galriro.check.framework.core.xpath.DocumentRootShallowEntity;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Class representing a source code file that is to be analyzed. The class provides caching mechanisms, e.g. the
 * tokens are reused across all custom checks that are to be performed on this element. This includes different
 * representations of the file (filtered vs. unfiltered).
 */
public class TokenElementContext implements ITokenElementContext {

	/** The associated logger. */
	private final ISolmeRioLogger logger;

	/** The token element which is being analyzed. */
	private TokenElementInfo tokenElement = null;

	/** Cached top-level entities of the filtered representation. */
	private List<ShallowEntity> abstractSyntaxTree = null;

	/** The resolution for the AST for the filtered representation. */
	private ITypeResolution typeResolution = null;

	/** The top-level entity of the filtered file. */
	private DocumentRootShallowEntity rootEntity = null;

	/** Cached top-level entities of the unfiltered representation. */
	private List<ShallowEntity> unfilteredAbstractSyntaxTree = null;

	/** The resolution for the AST for the unfiltered representation. */
	private ITypeResolution unfilteredTypeResolution = null;

	/** The top-level entity of the unfiltered file. */
	private DocumentRootShallowEntity unfilteredRootEntity = null;

	/** The top-level entity of the filtered and preprocessed file. */
	private DocumentRootShallowEntity filteredPreprocessedRootEntity = null;

	/** The cached tokens of the unfiltered representation. */
	private final List<IToken> unfilteredTokens = new ArrayList<IToken>();

	/** The filtered text representation for the contents provided by the source file. */
	private String filteredText = null;

	/** Converter for transforming offsets from the filtered text to unfiltered text. */
	protected StringOffsetTransformer offsetTransformer;

	/** Transformer for unfiltered text offsets to line. */
	protected LineOffsetConverter unfilteredLineOffsetConverter;

	/** Transformer for filtered text offsets to line. */
	protected LineOffsetConverter filteredLineOffsetConverter;

	/** The cached type resolution for the preprocessed file. */
	private ITypeResolution preprocessedFilteredTypeResolution;

	/** Constructor. */
	public TokenElementContext(ISolmeRioLogger logger) {
		CCSMAssert.isNotNull(logger);
		this.logger = logger;
	}

	/** Resets the caches to correspond to the next token element. */
	public void reset(TokenElementInfo tokenElement) {
		// Both the filtered and the unfiltered caches are cleared below, so no data of the previous
		// element remains.
		CCSMAssert.isNotNull(tokenElement);
		this.tokenElement = tokenElement;
		abstractSyntaxTree = null;
		typeResolution = null;
		rootEntity = null;
		filteredPreprocessedRootEntity = null;
		preprocessedFilteredTypeResolution = null;
		unfilteredAbstractSyntaxTree = null;
		unfilteredTypeResolution = null;
		unfilteredRootEntity = null;
		unfilteredTokens.clear();
		// The transformer must exist before the filtered text, which is derived from it.
		offsetTransformer = new StringOffsetTransformer(tokenElement.getFilterDeletions());
		unfilteredLineOffsetConverter = new LineOffsetConverter(tokenElement.getText());
		// The filtered text is the raw text with the element's filter deletions removed, and the
		// filtered line converter is based on it.
		filteredText = offsetTransformer.filterString(tokenElement.getText());
		filteredLineOffsetConverter = new LineOffsetConverter(filteredText);
	}

	/** Returns the source code file which is being analyzed. */
	public TokenElementInfo getTokenElement() {
		return tokenElement;
	}

	/**
	 * @return the language of the token element
	 */
	public ELanguage getLanguage() {
		return tokenElement.getLanguage();
	}

	/**
	 * @return the uniform path of the token element
	 */
	@Override
	public String getUniformPath() {
		return tokenElement.getUniformPath();
	}

	/** Returns the filtered {@link IToken tokens} of the file that is being processed. */
	@Override
	public List<IToken> getTokens() {
		return tokenElement.getTokens();
	}

	/** Returns the file contents that are exposed to the custom check interface. */
	@Override
	public String getTextContent() {
		return filteredText;
	}

	/** Returns the unfiltered file contents. */
	public String getUnfilteredTextContent() {
		return tokenElement.getText();
	}

	/** True if the abstract syntax tree has been computed for the filtered file. */
	public boolean hasAbstractSyntaxTree() {
		return abstractSyntaxTree != null;
	}

	/** Sets the abstract syntax tree for this element. */
	public void setAbstractSyntaxTree(List<ShallowEntity> abstractSyntaxTree) {
		CCSMAssert.isNotNull(abstractSyntaxTree, "abstractSyntaxTree must not be null");
		this.abstractSyntaxTree = abstractSyntaxTree;

		// The root is rebuilt on every set so it always wraps the current top-level entities under
		// the element name.
		rootEntity = new DocumentRootShallowEntity(getElementName());
		rootEntity.setChildren(abstractSyntaxTree);
	}

	/**
	 * Returns the element name of this element.
	 */
	private String getElementName() {
		return UniformPathUtils.getElementName(tokenElement.getUniformPath());
	}

	/** Sets the unfiltered abstract syntax tree for this element. */
	public void setUnfilteredAbstractSyntaxTree(List<ShallowEntity> unfilteredAbstractSyntaxTree) {
		CCSMAssert.isNotNull(unfilteredAbstractSyntaxTree);
		this.unfilteredAbstractSyntaxTree = unfilteredAbstractSyntaxTree;

		unfilteredRootEntity = new DocumentRootShallowEntity(getElementName());
		unfilteredRootEntity.setChildren(unfilteredAbstractSyntaxTree);
	}

	/** Sets the unfiltered tokens for this element. */
	public void setUnfilteredTokens(List<IToken> unfilteredTokens) {
		CCSMAssert.isNotNull(unfilteredTokens);
		// The context keeps its own copy. Clearing first replaces the previous element's tokens
		// instead of appending to them.
		this.unfilteredTokens.clear();
		this.unfilteredTokens.addAll(unfilteredTokens);
	}

	/** Returns the root entity for the filtered file. */
	public ShallowEntity getRootEntity() {
		// Fails with a hint to declare the AST parameter, naming the check from getCheckName.
		CCSMAssert.isNotNull(abstractSyntaxTree,
				"abstractSyntaxTree must not be null. Check that ECheckParameter.ABSTRACT_SYNTAX_TREE has been set as parameter for the check "
						+ getCheckName());
		CCSMAssert.isNotNull(rootEntity, "rootEntity must not be null");
		return rootEntity;
	}

	/** Returns the name of the currently executed check for debug messages. */
	public String getCheckName() {
		// Always "phase" in this class, and used only in assertion messages.
		return "phase";
	}

	/** Returns the abstract syntax tree of the filtered file. */
	public List<ShallowEntity> getAbstractSyntaxTree() {
		CCSMAssert.isNotNull(abstractSyntaxTree);
		return abstractSyntaxTree;
	}

	/** True if type resolution information is available for the filtered file. */
	@Override
	public boolean hasTypeTracking() {
		return (typeResolution != null);
	}

	/** Sets the type resolution for the filtered file. */
	public void setTypeResolution(ITypeResolution typeResolution) {
		CCSMAssert.isNotNull(typeResolution);
		this.typeResolution = typeResolution;
	}

	/** Sets the type resolution for the unfiltered file. */
	public void setUnfilteredTypeResolution(ITypeResolution unfilteredTypeResolution) {
		CCSMAssert.isNotNull(unfilteredTypeResolution);
		this.unfilteredTypeResolution = unfilteredTypeResolution;
	}

	/** Sets the type resolution for the filtered and preprocessed file. */
	public void setPreprocessedFilteredTypeResolution(ITypeResolution preprocessedFilteredTypeResolution) {
		CCSMAssert.isNotNull(preprocessedFilteredTypeResolution);
		this.preprocessedFilteredTypeResolution = preprocessedFilteredTypeResolution;
	}

	/** Returns the type resolution for the filtered file. */
	public ITypeResolution getTypeResolution() {
		return typeResolution;
	}

	/** Returns the logger set in this context. */
	public ILogger getLogger() {
		return logger;
	}

	/** Returns the root entity for the unfiltered file. */
	public ShallowEntity getUnfilteredRootEntity() {
		return unfilteredRootEntity;
	}

	/** Returns the abstract syntax tree for the unfiltered file. */
	public List<ShallowEntity> getUnfilteredAbstractSyntaxTree() {
		return unfilteredAbstractSyntaxTree;
	}

	/** Returns the tokens for the unfiltered file. */
	public List<IToken> getUnfilteredTokens() {
		CCSMAssert.isNotNull(unfilteredTokens, "Unfiltered tokens not set");
		// Returns a read-only view, whereas getTokens with UNFILTERED returns the internal list
		// itself.
		return CollectionUtils.asUnmodifiable(unfilteredTokens);
	}

	/** Returns the type resolution for the unfiltered file. */
	public ITypeResolution getUnfilteredTypeResolution() {
		return unfilteredTypeResolution;
	}

	/** Returns the preprocessed tokens for the filtered file. */
	public List<IToken> getPreprocessedTokens() {
		return tokenElement.getPreprocessedTokens();
	}

	@Override
	public List<IToken> getTokens(ECodeViewOption view) {
		switch (view) {
		case UNFILTERED:
			// This is the internal list, which setUnfilteredTokens clears and refills for each
			// element.
			return unfilteredTokens;

		case FILTERED:
			return tokenElement.getTokens();

		case FILTERED_PREPROCESSED:
			return getPreprocessedTokens();

		case UNFILTERED_PREPROCESSED:
			// Computed anew on every call, not cached.
			return calculatePreprocessedTokens(unfilteredTokens);

		default:
			throw new AssertionError("Missing case for " + view);

		}
	}

	@Override
	public String getTextContent(ECodeViewOption.ETextViewOption view) {

		switch (view) {
		case UNFILTERED_CONTENT:
			return tokenElement.getText();

		case FILTERED_CONTENT:
			return filteredText;

		default:
			throw new AssertionError("Missing case for " + view);
		}
	}

	@Override
	public ShallowEntity getRootEntity(ECodeViewOption view) {
		// UNFILTERED has no root entity and falls into the default branch.
		switch (view) {
		case FILTERED:
			CCSMAssert.isNotNull(rootEntity);
			return rootEntity;

		case FILTERED_PREPROCESSED:
			return getFilteredPreprocessedRootEntity();

		// The unfiltered root was built from the unfiltered tokens after simple preprocessing, so
		// it also serves this view.
		case UNFILTERED_PREPROCESSED:
			CCSMAssert.isNotNull(unfilteredRootEntity);
			return unfilteredRootEntity;

		default:
			throw new AssertionError(
					"The ECodeViewOption " + view + " is not supported (need preprocessed tokens for parsing).");
		}
	}

	/** Returns the root entity which includes preprocessor tokens. Also sets the root entity if necessary. */
	private ShallowEntity getFilteredPreprocessedRootEntity() {
		// Built lazily at most once per element, because reset clears it.
		if (filteredPreprocessedRootEntity == null) {
			CCSMAssert.isNotNull(tokenElement.getShallowEntitiesWithPreprocessorTokens());
			// Named by the full uniform path, unlike the other roots, which use the element name.
			filteredPreprocessedRootEntity = new DocumentRootShallowEntity(getUniformPath());
			filteredPreprocessedRootEntity.setChildren(tokenElement.getShallowEntitiesWithPreprocessorTokens());
		}

		return filteredPreprocessedRootEntity;
	}

	@Override
	public List<ShallowEntity> getAbstractSyntaxTree(ECodeViewOption view) {
		switch (view) {
		case FILTERED:
			CCSMAssert.isNotNull(abstractSyntaxTree);
			return abstractSyntaxTree;

		case FILTERED_PREPROCESSED:
			CCSMAssert.isNotNull(tokenElement.getShallowEntitiesWithPreprocessorTokens());
			return tokenElement.getShallowEntitiesWithPreprocessorTokens();

		case UNFILTERED_PREPROCESSED:
			CCSMAssert.isNotNull(unfilteredAbstractSyntaxTree);
			return unfilteredAbstractSyntaxTree;

		default:
			throw new AssertionError("The ECodeViewOption " + view + " is not supported.");
		}
	}

	@Override
	public ITypeResolution getTypeResolution(ECodeViewOption view) {

		switch (view) {
		case FILTERED:
			CCSMAssert.isNotNull(typeResolution);
			return typeResolution;

		case FILTERED_PREPROCESSED:
			// The assertion checks the preprocessed entities, not the returned resolution.
			CCSMAssert.isNotNull(tokenElement.getShallowEntitiesWithPreprocessorTokens());
			return preprocessedFilteredTypeResolution;

		case UNFILTERED_PREPROCESSED:
			CCSMAssert.isNotNull(unfilteredTypeResolution);
			return unfilteredTypeResolution;

		default:
			throw new AssertionError(
					"The ECodeViewOption " + view + " is not supported (need preprocessed tokens for parsing).");
		}
	}

}
