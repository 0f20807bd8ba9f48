/*
 * Lets JAX-RS resource methods take regex Pattern parameters. It hands out a converter that
 * compiles the incoming string into a Pattern and turns a Pattern back into its source text. Null
 * or empty input maps to null.
 */
package org.solmerio.engine.service.api.provider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.regex.Pattern;

import javax.ws.rs.ext.ParamConverter;
import javax.ws.rs.ext.ParamConverterProvider;
import javax.ws.rs.ext.Provider;

import org.solmerio.lib.commons.string.StringUtils;

/** Allows passing {@link Pattern}s as parameters to jaxrs resources. */
@Provider
public class PatternConverterProvider implements ParamConverterProvider {

	@Override
	public <T> ParamConverter<T> getConverter(Class<T> rawType, Type genericType, Annotation[] annotations) {
		// True for Pattern itself and for any of its supertypes, such as Object.
		if (rawType.isAssignableFrom(Pattern.class)) {
			return (ParamConverter<T>) new PatternConverter();
		}
		// Returning null tells the JAX-RS runtime that this provider has no converter for the
		// type.
		return null;
	}

	/** The actual converter */
	private static class PatternConverter implements ParamConverter<Pattern> {

		@Override
		public Pattern fromString(String patternString) {
			if (StringUtils.isEmpty(patternString)) {
				return null;
			}
			// Invalid regex syntax throws PatternSyntaxException, which is not caught here.
			return Pattern.compile(patternString);
		}

		@Override
		public String toString(Pattern pattern) {
			if (pattern == null) {
				return null;
			}
			// Pattern.toString returns the source regex, so the value round-trips through
			// fromString.
			return pattern.toString();
		}
	}

}
