package org.solmerio.engine.service.doc;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.atteo.classindex.IndexAnnotated;

/**
 * Marks a class as a service that is registered under the given id in the
 * given scopes. Annotated classes are indexed at compile time so that the
 * service registry finds them.
 */
@Documented
@IndexAnnotated
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ASolmeRioService {

	/** The id (name) under which the service is registered. */
	String id();

	/** The scopes in which the service is available. */
	ESolmeRioServiceScope[] scopes() default {};

	/**
	 * A single scope in which the service is available. Used in addition to
	 * {@link #scopes()}.
	 */
	ESolmeRioServiceScope[] scope() default {};

	/** The type of the service. */
	ESolmeRioServiceType type() default ESolmeRioServiceType.CORE;
}
