package eu.galriro.check.framework.core.phase;

import eu.galriro.check.framework.preprocessor.IPreprocessor;
import eu.galriro.check.framework.preprocessor.PreprocessorFactory;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;

import java.util.List;
import java.util.Optional;

/**
 * The views of one file (tokens, text, syntax trees, type resolutions) that checks and extraction phases work on.
 */
public interface ITokenElementContext {

	/** Returns the uniform path of the file. */
	String getUniformPath();

	/** Returns the filtered tokens of the file. */
	List<IToken> getTokens();

	/** Returns the filtered text of the file. */
	String getTextContent();

	/** Returns whether type resolution is available for the file. */
	boolean hasTypeTracking();

	/** Returns the tokens of the given view. */
	List<IToken> getTokens(ECodeViewOption view);

	/** Returns the text of the given view. */
	String getTextContent(ECodeViewOption.ETextViewOption view);

	/** Returns the root entity of the filtered syntax tree. */
	ShallowEntity getRootEntity();

	/** Returns the root entity of the syntax tree of the given view. */
	ShallowEntity getRootEntity(ECodeViewOption view);

	/** Returns the top-level entities of the syntax tree of the given view. */
	List<ShallowEntity> getAbstractSyntaxTree(ECodeViewOption view);

	/** Returns the type resolution of the given view. */
	ITypeResolution getTypeResolution(ECodeViewOption view);

	/**
	 * Returns the tokens after applying the simple preprocessor of their language (the tokens themselves if the
	 * language has none).
	 */
	default List<IToken> calculatePreprocessedTokens(List<IToken> tokens) {
		ELanguage language = TokenStreamUtils.getLanguage(tokens);
		if (language == null) {
			return tokens;
		}
		Optional<IPreprocessor> preprocessor = PreprocessorFactory.createSimplePreprocessor(language);
		if (preprocessor.isEmpty()) {
			return tokens;
		}
		return preprocessor.get().preprocess(getUniformPath(), tokens);
	}
}
