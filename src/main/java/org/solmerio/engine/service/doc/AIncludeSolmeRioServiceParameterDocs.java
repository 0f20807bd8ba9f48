package org.solmerio.engine.service.doc;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Includes the parameter documentation ({@link ASolmeRioServiceParameterDoc}
 * annotations) of another class, e.g. a class that parses request options, into
 * the documentation of the annotated service.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AIncludeSolmeRioServiceParameterDocs {

	/** The class whose parameter documentation is included. */
	Class<?> classWithParameters();
}
