package org.solmerio.engine.service.api.cache;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a JAX-RS resource method (or class) whose responses may be cached by clients for the
 * given number of seconds. The ETag of a response is computed from the given contributors.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.TYPE })
public @interface Cache {

	/** The number of seconds clients may cache the response. */
	int maxAge() default 0;

	/** The contributors to the ETag of the response. */
	Class<?>[] eTagContributors() default {};
}
