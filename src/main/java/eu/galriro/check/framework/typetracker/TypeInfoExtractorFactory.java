package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.abap.AbapTypeInfoExtractor;

import java.util.List;

/**
 * Creates the {@link ITypeInfoExtractor type info extractors} for the languages.
 */
public final class TypeInfoExtractorFactory {

	/** No instances. */
	private TypeInfoExtractorFactory() {
	}

	/** Returns whether an extractor exists for the language. */
	public static boolean supportsLanguage(ELanguage language) {
		return ShallowParserFactory.supportsLanguage(language) && language != ELanguage.PYTHON;
	}

	/**
	 * Returns the extractor for the language.
	 * 
	 * @param entities
	 *            the top-level entities of the file the extractor is used for
	 */
	public static ITypeInfoExtractor getTypeInfoExtractor(ELanguage language, List<ShallowEntity> entities) {
		if (language == ELanguage.ABAP) {
			return new AbapTypeInfoExtractor();
		}
		return new CLikeTypeInfoExtractor();
	}
}
