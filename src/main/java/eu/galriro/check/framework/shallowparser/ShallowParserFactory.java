package eu.galriro.check.framework.shallowparser;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.Set;

/**
 * Creates the {@link IShallowParser shallow parsers} for the languages.
 */
public final class ShallowParserFactory {

	/** The C-like languages with a parser. */
	private static final Set<ELanguage> C_LIKE_LANGUAGES = EnumSet.of(ELanguage.CPP, ELanguage.OBJECTIVE_C,
			ELanguage.OPEN_CL, ELanguage.JAVA, ELanguage.CS, ELanguage.JAVASCRIPT, ELanguage.GROOVY, ELanguage.PHP);

	/** No instances. */
	private ShallowParserFactory() {
	}

	/** Returns whether a shallow parser exists for the language. */
	public static boolean supportsLanguage(ELanguage language) {
		return C_LIKE_LANGUAGES.contains(language) || language == ELanguage.PYTHON || language == ELanguage.ABAP;
	}

	/**
	 * Creates the shallow parser for the language.
	 * 
	 * @throws ShallowParserException
	 *             if there is no parser for the language
	 */
	public static IShallowParser createParser(ELanguage language) throws ShallowParserException {
		if (C_LIKE_LANGUAGES.contains(language)) {
			return new CLikeShallowParser(language);
		}
		if (language == ELanguage.PYTHON) {
			return new PythonShallowParser();
		}
		if (language == ELanguage.ABAP) {
			return new AbapShallowParser();
		}
		throw new ShallowParserException("No shallow parser for language " + language);
	}
}
