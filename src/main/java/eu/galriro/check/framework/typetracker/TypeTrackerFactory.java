package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collections;

/**
 * Creates the {@link ITypeTracker type trackers} for the languages.
 */
public final class TypeTrackerFactory {

	/** No instances. */
	private TypeTrackerFactory() {
	}

	/** Returns whether type tracking is available for the language. */
	public static boolean supportsLanguage(ELanguage language) {
		return TypeInfoExtractorFactory.supportsLanguage(language);
	}

	/** Creates the type tracker for the language. */
	public static ITypeTracker createTypeTracker(ELanguage language) {
		return new TypeTracker(TypeInfoExtractorFactory.getTypeInfoExtractor(language, Collections.emptyList()));
	}
}
