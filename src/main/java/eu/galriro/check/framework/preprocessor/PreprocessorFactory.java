package eu.galriro.check.framework.preprocessor;

import eu.galriro.check.framework.preprocessor.abap.AbapPreprocessor;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Optional;

/**
 * Creates the preprocessors for the languages.
 */
public final class PreprocessorFactory {

	/** No instances. */
	private PreprocessorFactory() {
	}

	/**
	 * Returns the simple preprocessor of the language, i.e. one that works on the tokens of a single file without
	 * configuration. Only ABAP has one (it expands chained statements); C/C++ is preprocessed elsewhere.
	 */
	public static Optional<IPreprocessor> createSimplePreprocessor(ELanguage language) {
		if (language == ELanguage.ABAP) {
			return Optional.of(new AbapPreprocessor());
		}
		return Optional.empty();
	}
}
