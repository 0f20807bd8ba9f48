package org.solmerio.engine.service.api.logging;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a JAX-RS resource method whose successful calls are critical events, which are logged
 * with the given message.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.TYPE })
public @interface MelnevoServiceCriticalEvent {

	/** The message logged for the critical event. */
	String value();
}
