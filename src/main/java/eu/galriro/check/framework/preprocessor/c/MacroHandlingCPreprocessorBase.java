package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.preprocessor.IPreprocessor;
import eu.galriro.check.framework.scanner.IToken;

import java.util.function.Predicate;

/**
 * Base class of C preprocessors. Tokens that come from macro expansions carry {@link #MACRO_ORIGIN} as origin id.
 */
public abstract class MacroHandlingCPreprocessorBase implements IPreprocessor {

	/** The origin id of tokens created by macro expansion. */
	public static final String MACRO_ORIGIN = "##macro##";

	/** Matches tokens created by macro expansion. */
	public static final Predicate<IToken> IS_MACRO_TOKEN = token -> MACRO_ORIGIN.equals(token.getOriginId());
}
