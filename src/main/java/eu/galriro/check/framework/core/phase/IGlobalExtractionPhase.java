package eu.galriro.check.framework.core.phase;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * A phase that extracts values from every file before the checks run, so that checks can read values of all files.
 * 
 * @param <V>
 *            the extracted values
 * @param <A>
 *            the additional information of the values
 */
public interface IGlobalExtractionPhase<V extends IExtractedValue<A>, A> {

	/** Extracts the values of the given file. */
	List<V> extract(ITokenElementContext fileContext) throws CheckException;

	/** Recreates a value from its stored parts. */
	V createValue(String uniformPath, String value, A additionalInformation);

	/** Returns whether checks look up the uniform paths by value (which needs an inverted index). */
	default boolean needsAccessUniformPathByValue() {
		return false;
	}

	/** Returns the languages of the files the phase extracts values from. */
	default Set<ELanguage> getLanguages() {
		return EnumSet.allOf(ELanguage.class);
	}
}
