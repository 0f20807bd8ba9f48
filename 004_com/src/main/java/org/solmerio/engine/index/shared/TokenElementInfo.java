package org.solmerio.engine.index.shared;

import com.thoughtworks.xstream.annotations.XStreamOmitField;

import eu.galriro.check.framework.preprocessor.IPreprocessor;
import eu.galriro.check.framework.preprocessor.PreprocessorFactory;
import eu.galriro.check.framework.preprocessor.c.CPreprocessor;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Contains information about a certain token element.
 * 
 */
@ExportToJavaScript
public class TokenElementInfo extends BasicTokenElementInfo {

	/**
	 * Version of this class. Update this when the members below change and make
	 * sure to add proper deserialization of the old format!
	 */
	private static final long serialVersionUID = 1;

	/**
	 * The tokens belonging to this element. If not set on construction, this is
	 * lazily calculated when {@link #getTokens()} is first called.
	 */
	@XStreamOmitField
	private List<IToken> tokens = null;

	/**
	 * The tokens belonging to this element having the preprocessor applied
	 * (might be the same list as {@link #tokens} if no preprocessor is
	 * available for the language of this element.)
	 */
	@XStreamOmitField
	private final List<IToken> preprocessedTokens;

	/**
	 * The {@link ShallowEntity} belonging to a certain element. Null when there are no
	 * shallow parsers available for this element type.
	 */
	@XStreamOmitField
	private final List<ShallowEntity> shallowEntities;

	/** Shallow entities list without the preprocessor tokens. */
	@XStreamOmitField
	private UnmodifiableList<ShallowEntity> shallowEntitiesWithoutPreprocessorTokens = null;

	/**
	 * Creates an empty {@link TokenElementInfo} instance for the specified element.
	 */
	public TokenElementInfo(String uniformPath, ELanguage language, String text,
			Collection<Deletion> filterDeletions) {
		// Delegates with no element details.
		this(uniformPath, language, text, filterDeletions, Collections.emptyList());
	}

	/** Constructor taking a {@link UniformPath}. */
	public TokenElementInfo(UniformPath uniformPath, ELanguage language, String text,
			Collection<Deletion> filterDeletions) {
		// The path is stored in its string form.
		this(uniformPath.toString(), language, text, filterDeletions, Collections.emptyList());
	}

	/**
	 * Creates a {@link TokenElementInfo} instance for the specified element.
	 */
	public TokenElementInfo(String uniformPath, ELanguage language, String text,
			Collection<Deletion> filterDeletions, Collection<TokenElementDetailBase> details) {
		super(uniformPath, language, text, filterDeletions, details);

		// we directly create the tokens here, because we need them anyway
		StringOffsetTransformer transformer = new StringOffsetTransformer(new ArrayList<>(
				filterDeletions));
		// Deletions are cut out before scanning, so the tokens reflect the filtered text, not the
		// raw text.
		String filteredText = transformer.filterString(getText());
		this.tokens = ScannerUtils.getTokens(filteredText, getLanguage(), getUniformPath());
		// This constructor applies no preprocessor, so both fields point to the same list.
		this.preprocessedTokens = tokens;

		// Unsupported languages leave shallowEntities null, and both shallow entity getters then
		// return null.
		if (ShallowParserFactory.supportsLanguage(getLanguage())) {
			// create shallow parser and do the magic
			try {
				// Parsed from the filtered tokens, not from the raw text.
				shallowEntities = ShallowParserFactory.createParser(getLanguage())
						.parseTopLevel(tokens);
			} catch (ShallowParserException e) {
				// not reachable, was checked before
				throw new AssertionError("Can not happend as we checked for the language before!");
			}
		} else {
			shallowEntities = null;
		}
	}

	/**
	 * Creates a new token element info from precomputed tokens and shallow
	 * entities.
	 */
	public TokenElementInfo(String uniformPath, ELanguage language, String rawText,
			List<Deletion> filterDeletions, Collection<TokenElementDetailBase> details,
			List<IToken> preprocessedTokens, List<ShallowEntity> shallowEntities) {
		super(uniformPath, language, rawText, filterDeletions, details);
		// tokens stays null here. getTokens either scans it lazily or substitutes
		// preprocessedTokens.
		this.preprocessedTokens = preprocessedTokens;
		this.shallowEntities = shallowEntities;
	}

	/**
	 * Creates a {@link TokenElementInfo} without filter deletions and details, applying the simple (file-local)
	 * preprocessor of the language if there is one.
	 */
	public static TokenElementInfo createWithLocalPreprocessing(String uniformPath, ELanguage language, String text) {
		return createWithLocalPreprocessing(uniformPath, language, text, Collections.emptyList(),
				Collections.emptyList());
	}

	/**
	 * Creates a {@link TokenElementInfo}, applying the simple (file-local) preprocessor of the language if there is one
	 * to the tokens of the filtered text; the shallow entities are parsed from the preprocessed tokens.
	 */
	public static TokenElementInfo createWithLocalPreprocessing(String uniformPath, ELanguage language, String text,
			List<Deletion> filterDeletions, Collection<TokenElementDetailBase> details) {
		Optional<IPreprocessor> preprocessor = PreprocessorFactory.createSimplePreprocessor(language);
		if (!preprocessor.isPresent()) {
			return new TokenElementInfo(uniformPath, language, text, filterDeletions, details);
		}
		String filteredText = new StringOffsetTransformer(new ArrayList<>(filterDeletions)).filterString(text);
		List<IToken> preprocessedTokens = preprocessor.get().preprocess(uniformPath,
				ScannerUtils.getTokens(filteredText, language, uniformPath));
		List<ShallowEntity> shallowEntities = null;
		if (ShallowParserFactory.supportsLanguage(language)) {
			try {
				shallowEntities = ShallowParserFactory.createParser(language).parseTopLevel(preprocessedTokens);
			} catch (ShallowParserException e) {
				throw new AssertionError("Cannot happen as the language was checked before!", e);
			}
		}
		return new TokenElementInfo(uniformPath, language, text, filterDeletions, details, preprocessedTokens,
				shallowEntities);
	}

	/** Shallow copy constructor. */
	protected TokenElementInfo(TokenElementInfo other) {
		super(other);
		// The lists are shared with the other instance, not copied.
		tokens = other.tokens;
		preprocessedTokens = other.preprocessedTokens;
		shallowEntities = other.shallowEntities;
	}

	/**
	 * Returns the tokens belonging to this element. This takes the filter deletions of this element.
	 * For languages without a preprocessor (other than C++), the preprocessed tokens are used.
	 */
	public UnmodifiableList<IToken> getTokens() {
		// For C++ and languages with a simple preprocessor, tokens are scanned from the filtered
		// text once and then cached. For all other languages, the preprocessed tokens are returned
		// instead.
		if (getLanguage() == ELanguage.CPP
				|| PreprocessorFactory.createSimplePreprocessor(getLanguage()).isPresent()) {
			if (tokens == null) {
				// The reason we do not use preprocessedTokens here is that CTokens are needed for
				// ShallowParsing and the preprocessor emits Tokens.
				StringOffsetTransformer transformer = new StringOffsetTransformer(filterDeletions);
				String filteredText = transformer.filterString(getText());
				tokens = ScannerUtils.getTokens(filteredText, language, uniformPath);
			}
		} else {
			// This overwrites tokens on every call; in the scanning constructor both fields
			// already hold the same list.
			tokens = this.preprocessedTokens;
		}
		return CollectionUtils.asUnmodifiable(tokens);
	}

	/**
	 * Returns the number of lines this element has
	 */
	public int calculateNumberOfLines() {
		// Counts lines of the unfiltered text, so filter deletions do not reduce the result.
		return StringUtils.countLines(text);
	}

	/**
	 * Returns tokens for this element, without any filter deletions and without
	 * the preprocessor applied.
	 */
	public List<IToken> getRawTokens() {
		// Rescans on every call without caching.
		return ScannerUtils.getTokens(getText(), language, getUniformPath());
	}

	/**
	 * Returns the preprocessed tokens as an unmodifiable list.
	 */
	public List<IToken> getPreprocessedTokens() {
		return CollectionUtils.asUnmodifiable(preprocessedTokens);
	}

	/**
	 * Returns the {@link ShallowEntity} list. For C++, the preprocessor tokens are
	 * removed from a deep copy of the entities. The result is cached.
	 *
	 * Note that these shallow entities may not be the shallow entities that one
	 * would get if we parse {@link #getTokens()}.
	 *
	 * @return {@link ShallowEntity} list or null if there is no shallow parser
	 *         for this languages.
	 */
	public UnmodifiableList<ShallowEntity> getShallowEntitiesWithoutPreprocessorTokens() {
		if (shallowEntities == null) {
			return null;
		}

		// Computed once per instance. The cache is excluded from XStream output, so it is rebuilt
		// after XStream deserialization.
		if (shallowEntitiesWithoutPreprocessorTokens != null) {
			return shallowEntitiesWithoutPreprocessorTokens;
		}

		// Only C++ is stripped; other languages wrap the stored list unchanged.
		if (getLanguage() == ELanguage.CPP) {
			// strip all the preprocessor tokens such that the code is
			// easier readable
			shallowEntitiesWithoutPreprocessorTokens = CollectionUtils
					.asUnmodifiable(filterCPreprocessorTokens(shallowEntities));
		} else {
			shallowEntitiesWithoutPreprocessorTokens = CollectionUtils
					.asUnmodifiable(shallowEntities);
		}

		return shallowEntitiesWithoutPreprocessorTokens;
	}

	/**
	 * Returns the stored list of {@link ShallowEntity}s, including preprocessor
	 * tokens.
	 *
	 * @return {@link ShallowEntity} list or null if there is no shallow parser
	 *         for this language.
	 */
	public UnmodifiableList<ShallowEntity> getShallowEntitiesWithPreprocessorTokens() {
		if (shallowEntities == null) {
			return null;
		}
		return CollectionUtils.asUnmodifiable(shallowEntities);
	}

	/**
	 * Filters out preprocessor tokens from a list of {@link ShallowEntity}s and
	 * returns a clean deep copy.
	 */
	private static List<ShallowEntity> filterCPreprocessorTokens(List<ShallowEntity> entities) {
		// An empty input is returned as is, with nothing cloned.
		if (entities.isEmpty()) {
			return entities;
		}

		// cloning of all the tokens is needed because it will otherwise be
		// a shallow copy
		List<IToken> clonedTokens = new ArrayList<>(CollectionUtils.getAny(entities).getAllTokens());
		// The clones share one copied token list, so removing preprocessor tokens from them leaves
		// shallowEntities and its tokens untouched.
		List<ShallowEntity> clonedEntities = CollectionUtils.map(entities,
				entity -> entity.deepCloneWithoutCloningTokens(clonedTokens));

		// Modifies the cloned entities in place.
		CPreprocessor.removePreprocessorTokens(clonedEntities);
		return clonedEntities;
	}

	/** Tries to parse the element. */
	public List<ShallowEntity> getRawShallowEntities() {
		// Returns null for unsupported languages, the same convention as shallowEntities.
		if (!ShallowParserFactory.supportsLanguage(language)) {
			return null;
		}

		try {
			// Parses the raw, unfiltered tokens, so the result can differ from the stored shallow
			// entities.
			return ShallowParserFactory.createParser(language).parseTopLevel(getRawTokens());
		} catch (ShallowParserException e) {
			throw new AssertionError("Impossible, as we checked for language " + language
					+ " before!", e);
		}
	}

	/**
	 * Returns whether the entire file was filtered. This is the case if a
	 * single delete spanning the entire file has been applied.
	 */
	public boolean isFilteredCompletely() {
		// Needs exactly one deletion covering [0, text.length()]. For text of length 120, a single
		// deletion 0–120 counts, but 0–60 plus 60–120 does not. Null text gives false.
		return filterDeletions.size() == 1
				&& text != null
				&& filterDeletions.get(0).getStartOffset() == 0
				&& filterDeletions.get(0).getEndOffset() == text.length();
	}
}
